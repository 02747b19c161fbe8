/*
 * Holds the per-country settings either from the server's JSON or from the app's default
 * constructor. It is passed between Android components as a Parcelable. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them. Several accessor pairs share
 * one field: three getters and two setters all use directionCheck, and two getters use
 * reviewRadars. Setting one of them therefore changes what all its aliases return. Only dbVersion,
 * country and directionCheck can change after construction.
 */
package config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The per-country configuration the server answers from infodbad.php (parsed with Gson, so the
 * field names are the JSON keys): ads, the camera database to download, and the features the
 * country has (direction check, review of official cameras, submitting cameras, free trips).
 */
public class AdConfig implements Parcelable {

    private int adType;
    private int adProvider;
    private String[] adIdentifiers;
    private int dbVersion;
    private String dbUrl;
    private String country;
    /**
     * Read by supportsDirectionCheck, requiresDirectionCheck and isDirectionEnabled, and written
     * by both direction setters, so they always agree.
     */
    private boolean directionCheck;
    private boolean reviewRadars;
    /**
     * Plain count from the configuration; nothing in this class checks its range.
     */
    private int tripLimit;
    private boolean submitRadars;
    private boolean forceDownload;
    private String clusterResponse;
    private String ip;
    private String port;

    /**
     * The default configuration, given while the server's is not known (isLoading); the arguments
     * the app does not read (ad placement details) are not kept.
     */
    public AdConfig(String dbUrl, int dbVersion, int adType, int tripLimit, String country, int adProvider,
                    int adInterval, int adFirst, String ip, String port, String clusterResponse, int adBanner,
                    String[] adIdentifiers, int adFullscreen, boolean reviewRadars, boolean submitRadars,
                    boolean directionCheck, boolean forceDownload, boolean adVideo, String adUrl,
                    boolean isLoading, int adStart) {
        this.dbUrl = dbUrl;
        this.dbVersion = dbVersion;
        this.adType = adType;
        this.tripLimit = tripLimit;
        this.country = country;
        this.adProvider = adProvider;
        this.ip = ip;
        this.port = port;
        this.clusterResponse = clusterResponse;
        // The caller's array is stored as is, not copied, so later changes to it show through
        // getAdIdentifiers().
        this.adIdentifiers = adIdentifiers;
        this.reviewRadars = reviewRadars;
        this.submitRadars = submitRadars;
        this.directionCheck = directionCheck;
        this.forceDownload = forceDownload;
    }

    /**
     * Mirrors writeToParcel field by field; adding a field means adding it at the same position in
     * both, or every later value is read shifted.
     */
    protected AdConfig(Parcel in) {
        adType = in.readInt();
        adProvider = in.readInt();
        // createStringArray returns null when a null array was written, so a missing adIdentifiers
        // survives the round trip as null.
        adIdentifiers = in.createStringArray();
        dbVersion = in.readInt();
        dbUrl = in.readString();
        country = in.readString();
        // Booleans travel as one byte each; any non-zero byte reads back as true.
        directionCheck = in.readByte() != 0;
        reviewRadars = in.readByte() != 0;
        tripLimit = in.readInt();
        submitRadars = in.readByte() != 0;
        forceDownload = in.readByte() != 0;
        clusterResponse = in.readString();
        ip = in.readString();
        port = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(adType);
        dest.writeInt(adProvider);
        // The order here is the wire format that the Parcel constructor relies on.
        dest.writeStringArray(adIdentifiers);
        dest.writeInt(dbVersion);
        dest.writeString(dbUrl);
        dest.writeString(country);
        dest.writeByte((byte) (directionCheck ? 1 : 0));
        dest.writeByte((byte) (reviewRadars ? 1 : 0));
        dest.writeInt(tripLimit);
        dest.writeByte((byte) (submitRadars ? 1 : 0));
        dest.writeByte((byte) (forceDownload ? 1 : 0));
        dest.writeString(clusterResponse);
        dest.writeString(ip);
        dest.writeString(port);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    /**
     * Android looks up this static field by name when unparcelling, so it must stay public, static
     * and named CREATOR.
     */
    public static final Creator<AdConfig> CREATOR = new Creator<AdConfig>() {
        @Override
        public AdConfig createFromParcel(Parcel in) {
            return new AdConfig(in);
        }

        @Override
        public AdConfig[] newArray(int size) {
            return new AdConfig[size];
        }
    };

    public int getAdType() {
        return adType;
    }

    public int getAdProvider() {
        return adProvider;
    }

    /**
     * Returns the stored array itself, so writes by the caller change this configuration.
     */
    public String[] getAdIdentifiers() {
        return adIdentifiers;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    /**
     * The only way to change dbVersion after construction; the new value is also what gets
     * parcelled.
     */
    public void setDbVersion(int dbVersion) {
        this.dbVersion = dbVersion;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    /**
     * Returns the value stored as country, the same field setCountry writes.
     */
    public String getCountryCode() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean supportsDirectionCheck() {
        return directionCheck;
    }

    /**
     * Same value as supportsDirectionCheck and isDirectionEnabled.
     */
    public boolean requiresDirectionCheck() {
        return directionCheck;
    }

    public boolean isDirectionEnabled() {
        return directionCheck;
    }

    public void setDirectionCheckSupported(boolean directionCheck) {
        this.directionCheck = directionCheck;
    }

    /**
     * Identical to setDirectionCheckSupported; both overwrite the one shared flag.
     */
    public void setDirectionEnabled(boolean directionCheck) {
        this.directionCheck = directionCheck;
    }

    public boolean reviewOfficialRadars() {
        return reviewRadars;
    }

    /**
     * Same value as reviewOfficialRadars; there is no setter for it.
     */
    public boolean isReviewEnabled() {
        return reviewRadars;
    }

    public int getTripLimit() {
        return tripLimit;
    }

    public boolean canSubmitRadars() {
        return submitRadars;
    }

    public boolean forceDownload() {
        return forceDownload;
    }

    public String getClusterResponse() {
        return clusterResponse;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }
}
