/*
 * findScreen walks the SCREENS table in order and returns an explicit Intent for the first
 * activity the package manager can resolve, or null when none resolves. isPermissionNeeded and
 * isAutoStartSupported only report whether such a screen exists; requestPermission and
 * openAutoStartSettings start it. Each method of a pair gives the same result, the Activity
 * versions only narrowing the argument type. Checking first avoids the exception thrown when no
 * screen exists.
 */
package app.radar.vote;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The phone makers' own "auto-start" settings screens, which must allow the app before it may run
 * in the background on such phones.
 */
public class ExtraPermissionHelper {

    // Package and activity of the known auto-start screens, first match wins
    private static final String[][] SCREENS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"},
    };

    private static Intent findScreen(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String[] screen : SCREENS) {
            Intent intent = new Intent().setComponent(new ComponentName(screen[0], screen[1]));
            // Some packages appear twice with different activities, so the table order decides
            // which screen is opened when several resolve.
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return intent;
            }
        }
        return null;
    }

    public static boolean isAutoStartSupported(Activity activity) {
        // Same answer as isPermissionNeeded, reached through the same table lookup.
        return isPermissionNeeded(activity);
    }

    public static boolean isPermissionNeeded(Context context) {
        return findScreen(context) != null;
    }

    public static void openAutoStartSettings(Activity activity) {
        // Passing an Activity keeps the settings screen in the caller's task, as no new-task flag
        // is added.
        requestPermission(activity);
    }

    // Throws ActivityNotFoundException when the phone has none of the screens.
    public static void requestPermission(Context context) {
        Intent intent = findScreen(context);
        if (intent == null) {
            throw new ActivityNotFoundException("no auto-start settings screen");
        }
        if (!(context instanceof Activity)) {
            // The platform refuses to start an activity from a non-Activity Context without
            // FLAG_ACTIVITY_NEW_TASK, for example from a service or the application Context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
