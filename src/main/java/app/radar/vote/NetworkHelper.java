package app.radar.vote;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.mapbox.R;

/**
 * The state of the connection, and the server address setting: the fixed hosts the code names are
 * reached at the address in the "server_address" preference (host:port).
 */
public class NetworkHelper {

    private static NetworkCapabilities capabilities(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
    }

    /** Mobile data is the active connection */
    public boolean isMobileConnected(Context context) {
        NetworkCapabilities caps = capabilities(context);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /** Wi-Fi (or a wired connection) is the active connection */
    public boolean isWifiConnected(Context context) {
        NetworkCapabilities caps = capabilities(context);
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    public boolean isConnected(Context context) {
        return isMobileConnected(context) || isWifiConnected(context);
    }

    public String getConnectionType(Context context) {
        return getNetworkClass(context);
    }

    /**
     * "2G", "3G" or "4G" on mobile data ("4G" also for 5G, and when the phone state may not be
     * read), "WIFI" on Wi-Fi, "NONE" offline.
     */
    public String getNetworkClass(Context context) {
        if (isWifiConnected(context)) {
            return "WIFI";
        }
        if (!isMobileConnected(context)) {
            return "NONE";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "4G";
        }
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            default:
                return "4G";
        }
    }

    /** The "server_address" preference, host:port */
    public static String getServerAddress(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_server_address), context.getString(R.string.server_address));
    }

    /** The host part of the server address, which the app's hostname verifier accepts */
    public static String getServerHost(Context context) {
        return getServerAddress(context).replaceFirst(":\\d+$", "");
    }

    /**
     * A URL naming one of the fixed hosts (a 203.0.113.x address, a .example name, or the place
     * search hosts api.mapbox.com and places*.algolia.net) as
     * https://<server address>/<same path and query>; any other URL unchanged.
     */
    public static String toServerUrl(Context context, String url) {
        return url.replaceFirst("^https?://(203\\.0\\.113\\.\\d+|[\\w.-]+\\.example|api\\.mapbox\\.com|places[\\w-]*\\.algolia\\.net)(?=[/?]|$)", java.util.regex.Matcher.quoteReplacement("https://" + getServerAddress(context)));
    }
}
