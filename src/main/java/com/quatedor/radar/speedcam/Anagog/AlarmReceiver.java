package com.quatedor.radar.speedcam.Anagog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.RadarHelper;

/**
 * Keeps the parked-car and driving detection running: a repeating alarm (request code 0, a bare
 * Intent to this receiver, which is what the car-finder settings test for) re-enables it, a
 * one-time alarm (request code 1) starts it soon after it was switched on, and after a reboot the
 * alarms are set again. While the detection service runs, an alarm changes nothing.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new AnagogHelper(context).maybeScheduleAlarms(true);
        } else if (isWanted(context) && !RadarHelper.isServiceRunning(context, AnagogHelper.class)) {
            AnagogHelper.enableAnagog(context);
        }
    }

    // Detection is on and the car or the driving mode is chosen.
    private static boolean isWanted(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("anagogactive", true)
                && (prefs.getBoolean("anagogcar", false) || prefs.getBoolean("anagogdriving", false));
    }

    private static PendingIntent alarmIntent(Context context, int requestCode) {
        return PendingIntent.getBroadcast(context, requestCode, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * true: the one-time start a minute from now; false: the repeating alarm every 15 minutes.
     */
    public static void setAlarm(Context context, boolean startSoon) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        if (startSoon) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, now + 60000, alarmIntent(context, 1));
        } else {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, now + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent(context, 0));
        }
    }

    // Re-arms the repeating alarm when detection is wanted, else cancels both alarms.
    public static void updateAlarms(Context context) {
        if (isWanted(context)) {
            setAlarm(context, false);
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int requestCode = 0; requestCode < 2; requestCode++) {
            PendingIntent pendingIntent = alarmIntent(context, requestCode);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }
}
