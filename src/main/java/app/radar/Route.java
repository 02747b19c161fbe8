/*
 * Holds a route request and its answer so they can be passed between Android components as a
 * Parcelable. The constructor keeps the list of suggested routes and makes the first one the
 * current route. setDirectionsRoute can later replace it with any route. writeToParcel and the
 * Parcel constructor convert the routes and the destination to JSON strings and back, and both
 * must handle the fields in the same order.
 */
package app.radar;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A planned route: the routes the directions service suggested (the first is the one followed),
 * the destination, and the options it was asked with.
 */
public class Route implements Parcelable {

    private List<DirectionsRoute> routes;
    private DirectionsRoute route;
    private Point point;
    private String name;
    private boolean tollsAllowed;
    private boolean motorwayAllowed;
    private boolean customOrigin;

    public Route(List<DirectionsRoute> routes, Point point, boolean tollsAllowed, boolean motorwayAllowed) {
        this.routes = routes;
        // An empty list leaves the current route null.
        this.route = routes.isEmpty() ? null : routes.get(0);
        this.point = point;
        this.tollsAllowed = tollsAllowed;
        this.motorwayAllowed = motorwayAllowed;
    }

    public String getName() {
        return name;
    }

    public DirectionsRoute getRoute() {
        return route;
    }

    /**
     * Returns the same field as getRoute. In the same way, usesTolls and usesHighways return the
     * same flags as isTollsAllowed and isMotorwayAllowed.
     */
    public DirectionsRoute getDirectionsRoute() {
        return route;
    }

    public void setDirectionsRoute(DirectionsRoute route) {
        this.route = route;
    }

    public List<DirectionsRoute> getRoutes() {
        return routes;
    }

    public Point getDestination() {
        return point;
    }

    public boolean isTollsAllowed() {
        return tollsAllowed;
    }

    public boolean usesTolls() {
        return tollsAllowed;
    }

    public boolean isMotorwayAllowed() {
        return motorwayAllowed;
    }

    public boolean usesHighways() {
        return motorwayAllowed;
    }

    public boolean hasCustomOrigin() {
        return customOrigin;
    }

    /**
     * The geometry of each suggested route, as polyline6.
     */
    public String[] getPolylines() {
        // One entry per route in list order, so index i matches getRoutes().get(i); an empty list
        // gives an empty array.
        String[] polylines = new String[routes.size()];
        for (int i = 0; i < routes.size(); i++) {
            polylines[i] = routes.get(i).geometry();
        }
        return polylines;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The routes travel as their JSON; the write order must match the Parcel constructor.
        List<String> json = new ArrayList<>();
        for (DirectionsRoute r : routes) {
            json.add(r.toJson());
        }
        dest.writeStringList(json);
        // The current route is written as its position when it is one of the suggestions, and as
        // its own JSON only otherwise. With three suggestions and the second one chosen, this
        // writes 1 and then null. A route from outside the list writes -1 and its JSON; a null
        // route writes -1 and null.
        dest.writeInt(routes.indexOf(route));
        dest.writeString(route != null && !routes.contains(route) ? route.toJson() : null);
        dest.writeString(point != null ? point.toJson() : null);
        dest.writeString(name);
        dest.writeByte(this.tollsAllowed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.motorwayAllowed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.customOrigin ? (byte) 1 : (byte) 0);
    }

    protected Route(Parcel in) {
        routes = new ArrayList<>();
        for (String json : in.createStringArrayList()) {
            routes.add(DirectionsRoute.fromJson(json));
        }
        int index = in.readInt();
        String other = in.readString();
        // A non-negative index points into the rebuilt list. Otherwise the separate JSON is
        // parsed, and the route is null when both are absent.
        route = index >= 0 ? routes.get(index) : other != null ? DirectionsRoute.fromJson(other) : null;
        String destination = in.readString();
        point = destination != null ? Point.fromJson(destination) : null;
        name = in.readString();
        // Each flag is stored as one byte, 1 for true and 0 for false.
        this.tollsAllowed = in.readByte() != 0;
        this.motorwayAllowed = in.readByte() != 0;
        this.customOrigin = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel source) {
            return new Route(source);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };
}
