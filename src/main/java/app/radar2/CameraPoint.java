package app.radar2;

import com.mapbox.mapboxsdk.geometry.LatLng;

import app.radar.ParcelableLatLng;

/**
 * A camera or marker on the map: a fixed, mobile or section camera from the country database, a
 * camera reported by users, or one of the app's own markers (car, home, search point). Stored as
 * JSON with Gson (the voted cameras). Equality is identity: the map looks cameras up by reference.
 */
public class CameraPoint {

    private final double latitude;
    private final double longitude;
    private final String name;
    private final int type;
    private int speed;
    private int bearing;
    private String average;
    private boolean alert;
    private int upVotes;
    private int downVotes;
    private long timeMillis;
    // 1 / -1 a vote given, 10 added by the user, 20 submitted for checking; for corrections the
    // previous type.
    private int vote;
    // null: not looked up yet; "": looked up, no street found
    private String address;
    private boolean isNew;
    private String typeName;

    public CameraPoint(double latitude, double longitude, String name, int type, int speed, int bearing) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.type = type;
        this.speed = speed;
        this.bearing = bearing;
    }

    public CameraPoint(double latitude, double longitude, String name, int type, int speed, int bearing, String average, boolean alert) {
        this(latitude, longitude, name, type, speed, bearing);
        this.average = average;
        this.alert = alert;
    }

    public CameraPoint(double latitude, double longitude, String name, int type, int speed, int bearing, int upVotes, int downVotes, long timeMillis) {
        this(latitude, longitude, name, type, speed, bearing);
        this.upVotes = upVotes;
        this.downVotes = downVotes;
        this.timeMillis = timeMillis;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public ParcelableLatLng getPosition() {
        return new ParcelableLatLng(latitude, longitude);
    }

    public LatLng getLatLng() {
        return getPosition();
    }

    // The server knows a camera reported by users by its position (delete.php, increase.php)
    public String getId() {
        return latitude + "," + longitude;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public String getText() {
        return name;
    }

    public String getLabel() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getRadarType() {
        return type;
    }

    public int getSpeed() {
        return speed;
    }

    public int getSpeedLimit() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getBearing() {
        return bearing;
    }

    public int getHeading() {
        return bearing;
    }

    public int getDirection() {
        return bearing;
    }

    public void setBearing(int bearing) {
        this.bearing = bearing;
    }

    public void setDirection(int direction) {
        this.bearing = direction;
    }

    public int getUpVotes() {
        return upVotes;
    }

    public int getUpvotes() {
        return upVotes;
    }

    public int getPositiveVotes() {
        return upVotes;
    }

    public void setUpvotes(int upVotes) {
        this.upVotes = upVotes;
    }

    public int getDownVotes() {
        return downVotes;
    }

    public int getDownvotes() {
        return downVotes;
    }

    public int getNegativeVotes() {
        return downVotes;
    }

    public void setDownvotes(int downVotes) {
        this.downVotes = downVotes;
    }

    public int getVote() {
        return vote;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    public String getAddress() {
        return address;
    }

    public String getRawAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    // New: flagged so in the country database, or set so by the map's icon loader
    public boolean isNew() {
        return isNew || alert;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isAlert() {
        return alert;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
