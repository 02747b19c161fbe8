/*
 * Stand-in for the navigation SDK's navigation.MapboxNavigation (the SDK is not served here, and
 * the one version served needs its native navigator, which is not served either): a session that
 * follows the device location along the current route. Each fix is matched to the nearest point
 * of the route's polyline6 geometry and reported as progress (distance and time left, fraction
 * travelled, distance to the next maneuver); the current step's banner and voice instructions are
 * reported once each as milestones when the fix comes within their distance of the maneuver; a
 * fix more than 50 m from the route is reported off-route, and one within 40 m of the route's end
 * as arrived. While a session runs, its foreground notification 5678 is posted on the channel
 * "NAVIGATION_NOTIFICATION_CHANNEL", and removed when the session ends.
 */
package com.mapbox.services.android.navigation.v5.navigation;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.api.directions.v5.models.BannerInstructions;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.api.directions.v5.models.VoiceInstructions;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.services.android.navigation.v5.milestone.BannerInstructionMilestone;
import com.mapbox.services.android.navigation.v5.milestone.Milestone;
import com.mapbox.services.android.navigation.v5.milestone.MilestoneEventListener;
import com.mapbox.services.android.navigation.v5.milestone.VoiceInstructionMilestone;
import com.mapbox.services.android.navigation.v5.navigation.camera.Camera;
import com.mapbox.services.android.navigation.v5.offroute.OffRouteListener;
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgressState;
import com.mapbox.turf.TurfConstants;
import com.mapbox.turf.TurfMeasurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MapboxNavigation {

    private static final double OFF_ROUTE_METERS = 50;
    private static final double ARRIVAL_METERS = 40;
    private static final double METERS_PER_DEGREE = 111195;
    private static final int NOTIFICATION_ID = 5678;

    private final Set<ProgressChangeListener> progressListeners = new CopyOnWriteArraySet<>();
    private final Set<MilestoneEventListener> milestoneListeners = new CopyOnWriteArraySet<>();
    private final Set<OffRouteListener> offRouteListeners = new CopyOnWriteArraySet<>();
    private final Set<Object> reported = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Context context;
    private LocationEngine locationEngine;
    private Camera cameraEngine;
    private DirectionsRoute route;
    private List<Point> points;
    /** Distance along the route at each point of its geometry, and at the end of each step */
    private double[] along, stepEnds;
    private final List<LegStep> steps = new ArrayList<>();
    private boolean following;
    private final LocationEngineCallback<LocationEngineResult> callback =
            new LocationEngineCallback<LocationEngineResult>() {
                @Override
                public void onSuccess(LocationEngineResult result) {
                    onLocation(result.getLastLocation());
                }

                @Override
                public void onFailure(Exception exception) {
                }
            };

    public MapboxNavigation(Context context, String accessToken) {
        this.context = context.getApplicationContext();
        locationEngine = LocationEngineProvider.getBestLocationEngine(context);
    }

    public void addProgressChangeListener(ProgressChangeListener listener) {
        progressListeners.add(listener);
    }

    public void addMilestoneEventListener(MilestoneEventListener listener) {
        milestoneListeners.add(listener);
    }

    public void addOffRouteListener(OffRouteListener listener) {
        offRouteListeners.add(listener);
    }

    /** The engine the session takes its fixes from; null keeps the device's default one. */
    public void setLocationEngine(LocationEngine engine) {
        if (engine != null) {
            locationEngine = engine;
        }
    }

    public void setCameraEngine(Camera camera) {
        cameraEngine = camera;
    }

    public Camera getCameraEngine() {
        return cameraEngine;
    }

    /** Follows this route from the next fix on; a session already running switches to it. */
    public void startNavigation(DirectionsRoute directionsRoute) {
        if (directionsRoute == null || directionsRoute.geometry() == null) {
            return;
        }
        route = directionsRoute;
        reported.clear();
        points = LineString.fromPolyline(route.geometry(), 6).coordinates();
        along = new double[points.size()];
        for (int i = 1; i < points.size(); i++) {
            along[i] = along[i - 1] + TurfMeasurement.distance(points.get(i - 1), points.get(i), TurfConstants.UNIT_METERS);
        }
        steps.clear();
        for (RouteLeg leg : route.legs() != null ? route.legs() : Collections.<RouteLeg>emptyList()) {
            steps.addAll(leg.steps() != null ? leg.steps() : Collections.<LegStep>emptyList());
        }
        stepEnds = new double[steps.size()];
        for (int i = 0; i < steps.size(); i++) {
            stepEnds[i] = (i > 0 ? stepEnds[i - 1] : 0) + steps.get(i).distance();
        }
        if (!following) {
            following = true;
            locationEngine.requestLocationUpdates(new LocationEngineRequest.Builder(1000L).setPriority(0).build(),
                    callback, Looper.getMainLooper());
            context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID,
                    new NotificationCompat.Builder(context, "NAVIGATION_NOTIFICATION_CHANNEL")
                            .setSmallIcon(android.R.drawable.ic_menu_directions).setOngoing(true).build());
        }
    }

    public void stopNavigation() {
        if (following) {
            following = false;
            locationEngine.removeLocationUpdates(callback);
            context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        }
        route = null;
    }

    public void onDestroy() {
        stopNavigation();
        progressListeners.clear();
        milestoneListeners.clear();
        offRouteListeners.clear();
    }

    private void onLocation(Location location) {
        DirectionsRoute current = route;
        if (current == null || location == null) {
            return;
        }
        // the nearest point of the route, on a local flat projection of each segment
        double nearest = Double.MAX_VALUE, travelled = 0;
        for (int i = 0; i < points.size(); i++) {
            Point a = points.get(i), b = points.get(Math.min(i + 1, points.size() - 1));
            double scale = Math.cos(Math.toRadians(a.latitude())) * METERS_PER_DEGREE;
            double bx = (b.longitude() - a.longitude()) * scale, by = (b.latitude() - a.latitude()) * METERS_PER_DEGREE;
            double px = (location.getLongitude() - a.longitude()) * scale;
            double py = (location.getLatitude() - a.latitude()) * METERS_PER_DEGREE;
            double length = bx * bx + by * by;
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / length));
            double distance = Math.hypot(px - t * bx, py - t * by);
            if (distance < nearest) {
                nearest = distance;
                travelled = along[i] + t * (along[Math.min(i + 1, points.size() - 1)] - along[i]);
            }
        }
        double total = along[along.length - 1];
        double remaining = Math.max(0, total - travelled);
        boolean offRoute = nearest > OFF_ROUTE_METERS;
        int step = 0;
        while (step < stepEnds.length - 1 && stepEnds[step] <= travelled) {
            step++;
        }
        double stepRemaining = stepEnds.length > 0 ? Math.max(0, stepEnds[step] - travelled) : remaining;
        RouteProgress progress = new RouteProgress(remaining, total > 0 ? current.duration() * remaining / total : 0,
                total > 0 ? travelled / total : 1, stepRemaining,
                !offRoute && remaining <= ARRIVAL_METERS ? RouteProgressState.ROUTE_ARRIVED
                        : RouteProgressState.LOCATION_TRACKING);
        for (ProgressChangeListener listener : progressListeners) {
            listener.onProgressChange(location, progress);
        }
        if (offRoute) {
            for (OffRouteListener listener : offRouteListeners) {
                if (route == current) {
                    listener.userOffRoute(location);
                }
            }
        } else if (!steps.isEmpty()) {
            // a metre of slack for the rounding of the distances in the route's JSON
            LegStep legStep = steps.get(step);
            for (BannerInstructions banner : legStep.bannerInstructions() != null
                    ? legStep.bannerInstructions() : Collections.<BannerInstructions>emptyList()) {
                if (stepRemaining <= banner.distanceAlongGeometry() + 1 && reported.add(banner)) {
                    report(current, progress, banner.primary().text(), new BannerInstructionMilestone(banner));
                }
            }
            for (VoiceInstructions voice : legStep.voiceInstructions() != null
                    ? legStep.voiceInstructions() : Collections.<VoiceInstructions>emptyList()) {
                if (voice.distanceAlongGeometry() != null && stepRemaining <= voice.distanceAlongGeometry() + 1
                        && reported.add(voice)) {
                    report(current, progress, voice.announcement(), new VoiceInstructionMilestone(voice));
                }
            }
        }
    }

    private void report(DirectionsRoute current, RouteProgress progress, String instruction, Milestone milestone) {
        for (MilestoneEventListener listener : milestoneListeners) {
            if (route == current) {
                listener.onMilestoneEvent(progress, instruction, milestone);
            }
        }
    }
}
