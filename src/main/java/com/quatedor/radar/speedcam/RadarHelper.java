/*
 * Gathers helpers used around radar alerts: location and overlay permission requests,
 * location-settings checks, labels and icons per camera type, country detection and eligibility, a
 * per-install ID and a low-volume check. Most methods are independent; instance methods read
 * resources, preferences and system services through the context given to the constructor. The
 * static alertCount is shared across instances: showOverlayPermissionDialog raises it each time a
 * dialog is built, and shouldShowFloatingWidget reads it in its push checks. checkLocationSettings
 * hands control back through activity results with fixed request codes.
 */
package com.quatedor.radar.speedcam;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.radar2.CameraPoint;
import app.radar.ParcelableLatLng;
import app.radar.Route;

import com.quatedor.radar.speedcam.AppUtils.VolumeAlert;
import com.quatedor.radar.speedcam.CountrySelector.CountrycodeActivity;
import com.quatedor.radar.speedcam.Widget.BgService;
import com.quatedor.radar.speedcam.mapbox.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Keeps the given context for the instance methods; the static methods take their own context or
 * activity.
 */
public class RadarHelper {

    private final Context context;
    /**
     * Static, so every instance and every dialog sees the same count. It is raised for each
     * overlay dialog built, set to 1 when that dialog's confirm button is pressed, and compared
     * with 2 in shouldShowFloatingWidget.
     */
    private static int alertCount;

    public RadarHelper(Context context){
        this.context = context;
    }

    public static void requestLocationPermissions(Activity activity, int requestCode) {
        // Asks for fine and coarse together so that the user may grant either one.
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                requestCode);
    }

    /**
     * On API 31+ with acceptApproximate, either fine or coarse is enough. Otherwise only fine
     * counts, so coarse alone returns false.
     */
    public static boolean hasLocationPermission(Context context, boolean acceptApproximate) {
        final boolean fineGranted, coarseGranted;
        fineGranted = android.content.pm.PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // available only on android 12 API 31
        if (acceptApproximate && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            coarseGranted = android.content.pm.PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Equivalent to fineGranted || coarseGranted.
            return !(!fineGranted && !coarseGranted);
        }
        return fineGranted;
    }

    /**
     * Does nothing below API 23 or when the permission is already granted. The context must be an
     * Activity, because it is cast for the request.
     */
    public static void requestPermission(Context context, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{permission},
                        requestCode);
            }
        }
    }

    /**
     * Because | binds tighter than ||, this reads as (first or second package) or (third and
     * fourth package together). Each check counts only packages flagged as system apps.
     */
    private boolean hasGoogleAppInstalled(){
        return  isPackageEnabled("com.google.android.apps.searchlite") |
                isPackageEnabled("com.google.android.apps.assistant") ||
                (isPackageEnabled("com.google.android.gm.lite") &&
                        isPackageEnabled("com.google.android.apps.youtube.mango"));
    }

    /**
     * Only a two-letter code equal to ar, in any case, gives false. For example, AR gives false
     * and ae gives true, and any other length gives true. A null code throws.
     */
    static boolean isNotArabic(String countryCode) {
        return countryCode.length() != 2 || !"ar".contains(countryCode.toLowerCase());
    }

    /**
     * Matches by fully qualified class name against each running service the system reports.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only if the package exists and is a system or updated system app. A user-installed copy
     * or a missing package gives false.
     */
    private boolean isPackageEnabled(String packageName) {
        boolean found = false;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                if ((packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                    found = true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return found;
    }

    /**
     * Known types replace extraAlertRadarTTS with a label from radars_array2. Types 1, 4, 3, 6,
     * -1, 9, -2 and 10 add typeSub when it is non-zero; unknown types return the caller's value
     * unchanged. Example: type 3 with typeSub 50 gives radars[2], a space, then 50.
     */
    public String getRadarTitle(int radarType, int typeSub, String extraAlertRadarTTS) {
        // The array needs at least nine entries, because indexes up to 8 are read.
        String[] radars = context.getResources().getStringArray(R.array.radars_array2);
        if (radarType == 1 || radarType == 4) {
            extraAlertRadarTTS = radars[0];
            if (typeSub != 0) extraAlertRadarTTS += " " + typeSub;
        }else
            switch (radarType) {
                case 2:
                case 5:
                    extraAlertRadarTTS = radars[1];
                    break;
                case 3:
                case 6:
                    if (typeSub == 0) extraAlertRadarTTS = radars[2];
                    else {
                        extraAlertRadarTTS = radars[2] + " " + typeSub;
                    }
                    break;
                case -1:
                case 9:
                    extraAlertRadarTTS = radars[5];
                    if (typeSub != 0)
                        extraAlertRadarTTS += " " + typeSub;
                    break;

                case 7:
                    extraAlertRadarTTS = radars[3];
                    break;
                case 8:
                    extraAlertRadarTTS = radars[4];
                    break;
                case -2:
                case 10:
                    extraAlertRadarTTS = radars[6];
                    if (typeSub != 0) {
                        extraAlertRadarTTS += " " + typeSub;
                    }
                    break;

                case 11:
                    extraAlertRadarTTS = radars[7];
                    break;

                case 12:
                    extraAlertRadarTTS = radars[8];
                    break;

                default:
                    break;
            }
        return extraAlertRadarTTS;
    }

    /**
     * Picks a vector icon and a tint for each camera type. Types 7, -2 and 10 keep the default
     * green, and unknown types get the warning drawable in black.
     */
    public Drawable getRadarIcon(CameraPoint cameraPoint) {
        Drawable icon;
        int color = R.color.colorGreen;
        switch (cameraPoint.getType()){
            case -1:
            case 9:
                icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_timer_black_50dp, null);
                color = R.color.activity_red;
                break;
            case 1:
                icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_earlyswerver_uk_speed_camera_sign, null);
                color = R.color.black;
                break;
            case 4:
                icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_earlyswerver_uk_speed_camera_sign, null);
                color = R.color.black;
                break;
            case 3:
            case 6:
                icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_traffic_light, null);
                color = R.color.colorPrimary;
                break;
            case 2:
            case 5:
                icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_icon, null);
                color = R.color.activity_purple;
                break;
            case 7:
                icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_passport_control_80, null);
                break;
            case 8:
                icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_overturned_car, null);
                color = R.color.activity_yellow;
                break;
            case -2:
            case 10:
                icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_timer_black_50dp, null);
                break;
            default:
                icon = ContextCompat.getDrawable(context, R.drawable.warning_sigh);
                color = R.color.black;
                break;
        }
        // SRC_ATOP paints the colour only over the icon's opaque pixels, so the shape is kept and
        // only its colour changes.
        icon.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_ATOP);
        return icon;
    }

    /**
     * Tries, in order, the network country (skipped on CDMA phones), the SIM country and the
     * configured locale's country. It takes the first two-letter value, lowercased with Locale.US,
     * and returns null if none qualifies or if any call throws.
     */
    public String getCountryCode(){
        try {
            TelephonyManager manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountryIso = manager.getNetworkCountryIso();
                if (networkCountryIso != null && networkCountryIso.length() == 2) {
                    return networkCountryIso.toLowerCase(Locale.US);
                }
            }
            String simCountryIso = manager.getSimCountryIso();
            if (simCountryIso != null && simCountryIso.length() == 2) {
                return simCountryIso.toLowerCase(Locale.US);
            }
            String callCountryIso = context.getResources().getConfiguration().locale.getCountry();
            if (callCountryIso != null && callCountryIso.length() == 2) {
                return callCountryIso.toLowerCase(Locale.US);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Fills a fresh MemoryInfo from ActivityManager; shouldShowFloatingWidget compares its
     * totalMem.
     */
    private ActivityManager.MemoryInfo getMemoryInfo(){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo;
    }

    /**
     * Returns true in three cases: a push with the floating widget preference off; a push once
     * alertCount has reached 2; or, on API 29+, a device below the memory threshold that has the
     * system apps checked by hasGoogleAppInstalled. Every other call returns false.
     */
    public boolean shouldShowFloatingWidget(boolean fromPush) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        if (fromPush && !p.getBoolean(context.getString(R.string.pref_widget_floating_key), true))
            return true;

        if (fromPush && RadarHelper.getAlertCount() >= 2)
            return true;

        // low-memory devices that ship Google's lite system apps
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return getMemoryInfo().totalMem < 1058567168L &&
                    hasGoogleAppInstalled();

        return false;
    }

    /**
     * Creates a random UUID on first use and stores it under appidfap, so later calls return the
     * same ID while the preferences are kept.
     */
    public static String getAppId(Context context){
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String myid = sp.getString("appidfap", "");
        if (myid == null || myid.isEmpty()) {
            myid = UUID.randomUUID().toString();
            sp.edit().putString("appidfap", myid).apply();
        }
        return myid;
    }

    /**
     * Exact string match against ten fixed values; a null argument throws.
     */
    public static boolean isExcludedCountry(String countryCode){
        return countryCode.equals("3") || countryCode.equals("4")
                || countryCode.equals("24") || countryCode.equals("27")
                || countryCode.equals("39") || countryCode.equals("43")
                || countryCode.equals("14") || countryCode.equals("23")
                || countryCode.equals("21") || countryCode.equals("11");
    }

    // Name of the country chosen in the settings, for the "not in the same country" message
    public String getCountryName() {
        // Uses position 0 when no country is stored, and returns an empty string when no loaded
        // entry has that position.
        String coun = PreferenceManager.getDefaultSharedPreferences(context).getString("country", "0");
        for (CountrycodeActivity.Country country : new CountrycodeActivity().loadCountries(context)) {
            if (country.getPosition().equals(coun)) return country.getName();
        }
        return "";
    }

    /**
     * Compares the stored country position with the detected country code. Some positions accept
     * several ISO codes: for example, 6 accepts gb or uk, so fr gives false. Other positions must
     * equal the loaded country's ISO code. A null detected code, an unknown position or an
     * exception all give true.
     */
    public boolean isCountryEligible() {
        List<CountrycodeActivity.Country> countryList = new CountrycodeActivity().loadCountries(context);
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String coun = p.getString("country", "0");
        String countryCode = getCountryCode();
        if (countryCode != null) {
            switch (coun) {
                case "6":
                    return countryCode.equals("gb") || countryCode.equals("uk");
                case "7":
                case "41":
                case "42":
                    return countryCode.equals("be") || countryCode.equals("lu") || countryCode.equals("nl");
                case "61":
                case "40":
                case "49":
                    return countryCode.equals("hk") || countryCode.equals("cn") || countryCode.equals("tw");

                default:
                    try {
                        for (CountrycodeActivity.Country country : countryList) {
                            if (country.getPosition().equals(coun)) {
                                return country.getIsoCode().equals(countryCode);
                            }
                        }
                    } catch (Exception e) {
                        return true;
                    }
            }
        }
        return true;
    }

    /**
     * Checks the device's location settings and continues through activity results whose request
     * code tells the caller which case ran.
     */
    public void checkLocationSettings(LocationSettingsRequest.Builder builder, Activity activity, boolean fromIntent, boolean alerts, boolean alerts2) {
        LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build()).addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    task.getResult(ApiException.class);
                    // All location settings are satisfied. The client can initialize location requests here.
                    if (alerts && new RadarHelper(activity).isVolumeLow()) {
                        Intent volumeIntent = new Intent(activity, VolumeAlert.class);
                        activity.startActivityForResult(volumeIntent, 199);
                    } else {
                        if (fromIntent)
                            ((MainActivity) activity).onActivityResult(199, 0, null);
                    }

                } catch (ApiException exception) {
                    // Status codes other than these two are ignored.
                    switch (exception.getStatusCode()) {
                        // The settings dialog returns with 106 when alerts2 is set, otherwise 104
                        // without alerts and 102 with alerts. If the dialog cannot be shown,
                        // nothing else happens.
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the
                            // user a dialog.
                            try {
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                resolvable.startResolutionForResult(activity, alerts2 ? 106 : (
                                        (!alerts) ? 104 : 102
                                ));
                            } catch (IntentSender.SendIntentException | ClassCastException sendEx) {
                                // Ignore the error.
                            }
                            break;
                        // The settings cannot be changed here, so only the volume warning may
                        // appear, started without waiting for a result.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            if (alerts && new RadarHelper(activity).isVolumeLow()) {
                                Intent volumeIntent = new Intent(activity, VolumeAlert.class);
                                activity.startActivity(volumeIntent);
                            }
                            break;
                    }
                }
            }
        });
    }


    static int getAlertCount() {
        return alertCount;
    }

    static void setAlertCount(int value) {
        alertCount = value;
    }

    /**
     * Builds the dialog but does not show it. Confirm sets alertCount to 1 and opens this app's
     * overlay permission screen with requestCode; if no activity handles that, the floating widget
     * preference is turned off instead. Once alertCount is at least 1, a cancel button is added
     * that starts BgService with route and latLng.
     */
    public SweetAlertDialog showOverlayPermissionDialog(final Activity activity, final int requestCode, final Route route, final ParcelableLatLng latLng) {
        String alertMessage = activity.getString(R.string.perm_alert_body);
        // Above API 29, an extra paragraph with the app name is added to the body.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            alertMessage += "\n" + String.format(activity.getString(R.string.perm_alert_body_androidR), activity.getString(R.string.app_name));
        }

        final SweetAlertDialog d = new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(activity.getString(R.string.perm_alert_title))
                .setContentText(alertMessage)
                .setConfirmText("OK")
                .setConfirmClickListener(dialog -> {
                    RadarHelper.setAlertCount(1);
                    Uri permUri = Uri.parse("package:" + activity.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permUri);
                    dialog.cancel();
                    try {
                        activity.startActivityForResult(intent, requestCode);
                    } catch (ActivityNotFoundException ex) {
                        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                .putBoolean(activity.getString(R.string.pref_widget_floating_key), false)
                                .apply();
                    }
                });
        // Checked before the increment below, so a dialog built while the count is still 0 has no
        // cancel button.
        if(RadarHelper.getAlertCount() >= 1)
            d.setCancelText(activity.getString(R.string.xiaomi_done))
            .setCancelClickListener(dialog -> {
                dialog.dismissWithAnimation();
                RadarHelper.getAlertCount();
                BgService.requestPermissionsAndStart(activity, route, latLng);
            });

        // Every build counts, whether or not the dialog is later shown or confirmed.
        RadarHelper.setAlertCount(RadarHelper.getAlertCount() + 1);

        return d;
    }

    /**
     * Low means below 40% of the stream's maximum: 5 of 15 (0.33) is low, while 6 of 15 (0.4) is
     * not. Fixed-volume devices and stream type 6 return false.
     */
    boolean isVolumeLow() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int streamType = TTSService.getStreamType(context, 0);
        boolean isFixedVolume = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && am.isVolumeFixed();
        if (!isFixedVolume && streamType != 6) {
            final int maxVol = am.getStreamMaxVolume(streamType);
            // Held as a double so that the ratio below is not integer division.
            final double currVol = am.getStreamVolume(streamType);
            return currVol / maxVol < 0.4d;
        } else
            return false;
    }
}
