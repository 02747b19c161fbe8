package geo;

import android.location.Location;

import java.util.List;

import app.radar.ParcelableLatLng;
import app.radar2.CameraPoint;

/**
 * Distances, bearings and headings on the sphere, in metres and degrees.
 */
public class GeoUtils {

    private static final double EARTH_RADIUS = 6371009;

    public static double distance(ParcelableLatLng from, ParcelableLatLng to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    public static double distanceBetween(ParcelableLatLng from, ParcelableLatLng to) {
        return distance(from, to);
    }

    /**
     * The initial bearing from one point to the other, -180..180, 0 being north.
     */
    public static double bearingBetween(ParcelableLatLng from, ParcelableLatLng to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLng = Math.toRadians(to.getLongitude() - from.getLongitude());
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return Math.toDegrees(Math.atan2(y, x));
    }

    /**
     * The angle between the direction of travel and the camera's heading, 0..180.
     */
    public static double headingDifference(Location location, CameraPoint camera) {
        double difference = Math.abs(location.getBearing() - camera.getBearing()) % 360;
        return difference > 180 ? 360 - difference : difference;
    }

    /**
     * Whether the camera lies within the tolerance of the path (a polyline). The segments are
     * short, so each is measured on a plane tangent at the camera.
     */
    public static boolean isNearRoute(CameraPoint camera, List<ParcelableLatLng> path, boolean geodesic, double toleranceMeters) {
        double cosLat = Math.cos(Math.toRadians(camera.getLatitude()));
        double[] previous = null;
        for (ParcelableLatLng point : path) {
            double[] current = {
                    Math.toRadians(point.getLongitude() - camera.getLongitude()) * cosLat * EARTH_RADIUS,
                    Math.toRadians(point.getLatitude() - camera.getLatitude()) * EARTH_RADIUS};
            double distance = previous == null ? Math.hypot(current[0], current[1])
                    : distanceToSegment(previous, current);
            if (distance <= toleranceMeters) {
                return true;
            }
            previous = current;
        }
        return false;
    }

    public static boolean isNearPath(CameraPoint camera, List<ParcelableLatLng> path, boolean geodesic, double toleranceMeters) {
        return isNearRoute(camera, path, geodesic, toleranceMeters);
    }

    // distance from the origin to the segment a-b
    private static double distanceToSegment(double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, -(a[0] * dx + a[1] * dy) / lengthSquared));
        return Math.hypot(a[0] + t * dx, a[1] + t * dy);
    }
}
