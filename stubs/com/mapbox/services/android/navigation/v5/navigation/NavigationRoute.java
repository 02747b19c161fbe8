/*
 * Stand-in for the navigation SDK's navigation.NavigationRoute (the SDK is not served here; see
 * MapboxNavigation): a route request on the served mapbox-sdk-services Directions client, asking
 * for what navigation needs (polyline6 geometry, steps, banner and voice instructions). The
 * Directions host is the app server's stand-in here, at the app's server address setting. As on a
 * device, the answer is handed over on the main thread.
 */
package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.api.directions.v5.MapboxDirections;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.geojson.Point;

import java.util.Locale;

import app.radar.vote.NetworkHelper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class NavigationRoute {

    private final MapboxDirections directions;

    private NavigationRoute(MapboxDirections directions) {
        this.directions = directions;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public void getRoute(final Callback<DirectionsResponse> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        directions.enqueueCall(new Callback<DirectionsResponse>() {
            @Override
            public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
                main.post(() -> callback.onResponse(call, response));
            }

            @Override
            public void onFailure(Call<DirectionsResponse> call, Throwable throwable) {
                main.post(() -> callback.onFailure(call, throwable));
            }
        });
    }

    public void cancelCall() {
        directions.cancelCall();
    }

    public static final class Builder {

        private final MapboxDirections.Builder directions = MapboxDirections.builder();
        private boolean bearing;

        Builder(Context context) {
            directions.baseUrl("https://" + NetworkHelper.getServerAddress(context) + "/")
                    .profile("driving-traffic").geometries("polyline6").overview("full").steps(true)
                    .voiceInstructions(true).bannerInstructions(true);
        }

        public Builder accessToken(String accessToken) {
            directions.accessToken(accessToken);
            return this;
        }

        public Builder origin(Point origin) {
            directions.origin(origin);
            return this;
        }

        /** The origin with the heading of travel there and its tolerance, in degrees. */
        public Builder origin(Point origin, Double angle, Double tolerance) {
            directions.origin(origin);
            directions.addBearing(angle, tolerance);
            bearing = true;
            return this;
        }

        public Builder destination(Point destination) {
            directions.destination(destination);
            return this;
        }

        public Builder profile(String profile) {
            directions.profile(profile);
            return this;
        }

        public Builder alternatives(Boolean alternatives) {
            directions.alternatives(alternatives);
            return this;
        }

        public Builder language(Locale language) {
            directions.language(language);
            return this;
        }

        public Builder exclude(String exclude) {
            directions.exclude(exclude);
            return this;
        }

        public NavigationRoute build() {
            if (bearing) {
                // one bearing per coordinate: none asked at the destination
                directions.addBearing(null, null);
            }
            return new NavigationRoute(directions.build());
        }
    }
}
