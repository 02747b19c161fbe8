/*
 * Stand-in for Play services' SettingsClient (README): play-services-location needs the Play
 * services app, which is not on this device. It checks the platform's location settings instead.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Succeeds when each request has one of the providers it would use enabled (GPS or network for
     * high accuracy, network otherwise). Otherwise it fails with a ResolvableApiException (RESOLUTION_REQUIRED) whose
     * resolution opens the system's location settings, or with SETTINGS_CHANGE_UNAVAILABLE when
     * the device lacks those providers.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean satisfied = true;
        for (LocationRequest r : request.requests) {
            List<String> providers = FusedLocationProviderClient.providers(manager, r.getPriority());
            if (providers.isEmpty()) {
                return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
            }
            boolean enabled = false;
            for (String provider : providers) {
                enabled |= manager.isProviderEnabled(provider);
            }
            satisfied &= enabled;
        }
        if (satisfied) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        PendingIntent settings = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings are off", settings)));
    }
}
