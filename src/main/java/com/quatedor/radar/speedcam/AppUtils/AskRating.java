/*
 * Schedules and posts two one-time notifications: a welcome shortly after first launch and a later
 * prompt to rate the app. Each scheduler sets an RTC alarm that broadcasts back to this receiver,
 * and onReceive uses the "firstLaunch" extra to pick which notification to show. If MainActivity
 * is visible, the notification is not posted and the matching static pending flag is set instead.
 * Two preference flags record that a notification was already posted. Every scheduler and show
 * method checks its flag first, so each notification appears at most once per preference store.
 */
package com.quatedor.radar.speedcam.AppUtils;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.radar.NotificationChannels;

import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.SplashActivity.SplashActivity;
import com.quatedor.radar.speedcam.mapbox.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

public class AskRating extends BroadcastReceiver {

    /**
     * Set instead of posting the rating notification when it comes due while MainActivity is
     * visible; scheduleRatingReminder clears it.
     */
    public static boolean ratingPending = false;

    /**
     * Set instead of posting the welcome when MainActivity is visible or a blocking notification
     * is active; scheduleWelcome clears it.
     */
    public static boolean welcomePending = false;

    /**
     * Request code 12 is for the welcome and 13 for rating. Because PendingIntent matching ignores
     * extras, the distinct codes keep the two alarms separate. Setting an alarm again with the
     * same code replaces the earlier one.
     */
    private static PendingIntent createAlarmIntent(Context context, boolean firstLaunch) {
        Intent intent = new Intent(context, AskRating.class);
        intent.putExtra("firstLaunch", firstLaunch);
        return PendingIntent.getBroadcast(context, firstLaunch ? 12 : 13, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Cancels only the rating alarm (request code 13); a pending welcome alarm is left in place.
     */
    public static void cancelAlarm (Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = createAlarmIntent(context, false);
        if (alarmManager != null) {
            alarmManager.cancel(pending);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void showRatingNotification (Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Rating already shown or marked as rated: drop any leftover alarm and post nothing.
        if(prefs.getBoolean("alrmratngfir",false)){
            cancelAlarm(context);
            return;
        }
        // The flag is written before the notification is built, so a later failure does not make
        // the prompt come back.
        prefs.edit().putBoolean("alrmratngfir",true).apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels channels = new NotificationChannels(context);
            channels.createCommunicationChannel();
        }
        int color = ContextCompat.getColor(context, R.color.colorSplash);
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("vote",true);
        // Request code 82 keeps this activity PendingIntent, which carries the "vote" extra, apart
        // from the welcome's code 83.
        PendingIntent activity = PendingIntent.getActivity(context, 82, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "chcommunication")
                .setColor(color)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.pic_not)
                .setContentTitle(context.getString(R.string.vote_app_not_title))
                .setContentText(context.getString(R.string.vote_app_not_subtitle))
                .setContentIntent(activity);
        mBuilder.setContentIntent(activity);
        // Removes the welcome notification (id 2402) so the two notifications are not shown
        // together.
        manager.cancel(2402);
        manager.notify(2401, mBuilder.build());
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void showWelcomeNotification (Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        try {
            // If any of the three listed notification ids is active, the welcome is deferred
            // through welcomePending without setting its preference flag, so it can still be shown
            // later.
            StatusBarNotification[] active = manager.getActiveNotifications();
            // Postpone the welcome while one of these notifications is showing
            for (StatusBarNotification noti : active) {
                if (noti.getId() == 9398 ||
                        noti.getId() == 34 ||
                        noti.getId() == 9397) {
                    welcomePending = true;
                    return;
                }
            }
        }catch (Error e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs.getBoolean("alrmragfirfl",false)){
            return;
        }
        prefs.edit().putBoolean("alrmragfirfl",true).apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels channels = new NotificationChannels(context);
            channels.createCommunicationChannel();
        }
        int color = ContextCompat.getColor(context, R.color.colorSplash);
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent activity = PendingIntent.getActivity(context, 83, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "chcommunication")
                .setColor(color)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.pic_not)
                .setContentTitle("\uD83D\uDE03 " +String.format(context.getString(R.string.not_welcome_title), context.getString(R.string.app_name)))
                .setContentText(context.getString(R.string.not_welcome_subtitle))
                .setContentIntent(activity);
        mBuilder.setContentIntent(activity);
        manager.notify(2402, mBuilder.build());
    }

    /**
     * Maps the number of app starts to a delay in days; a higher count gives a shorter wait.
     * Example: appStarts 7 fails the >=10 and >=8 checks, passes >=6, and sets 5 days. A count of
     * 0 or 1, or a negative count, keeps the default of 24.
     */
    public static void scheduleRating (Context context, int appStarts) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs.getBoolean("alrmratngfir",false))
            return;
        PendingIntent pending = createAlarmIntent(context, false);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // More app starts lead to an earlier rating prompt
        int delayDays = 24;
        if(appStarts >= 10){
            delayDays = 2;
        } else if(appStarts >= 8){
            delayDays = 3;
        } else if(appStarts >= 6){
            delayDays = 5;
        } else if(appStarts >= 3){
            delayDays = 10;
        } else if(appStarts >= 2){
            delayDays = 15;
        }
        try {
            Calendar cal = Calendar.getInstance();
            // Calendar rolls past the end of the month, so adding 5 days to the 29th lands early
            // in the next month.
            cal.add(Calendar.DAY_OF_MONTH, delayDays);
            // RTC alarms do not wake the device, so the broadcast arrives on the next wake after
            // the time passes. Any exception while scheduling is reported to Crashlytics, not
            // thrown.
            mgr.set(AlarmManager.RTC, (cal.getTimeInMillis()), pending);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Re-arms the rating alarm one hour from now, using the same request code 13, which replaces
     * any rating alarm already set.
     */
    public static void scheduleRatingReminder (Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ratingPending = false;
        if(prefs.getBoolean("alrmratngfir",false))
            return;
        final PendingIntent pending = createAlarmIntent(context, false);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR, 1);
            mgr.set(AlarmManager.RTC, (cal.getTimeInMillis()), pending);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * A negative delay turns the welcome off and 0 selects the default of 50 minutes. Example: 0
     * schedules the broadcast 50 minutes after now, and 15 schedules it after 15.
     */
    public static void scheduleWelcome (Context context, int delayMinutes){
        int minutes = delayMinutes;
        if(minutes < 0)
            return;
        else if(minutes == 0)
            minutes = 50;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs.getBoolean("alrmragfirfl", false)){
            return;
        }
        welcomePending = false;
        PendingIntent pending = createAlarmIntent(context, true);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, minutes);
            mgr.set(AlarmManager.RTC, (cal.getTimeInMillis()), pending);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Push TYPE_VOTE_APP: the rating prompt now, or pending while MainActivity is visible.
     */
    public static void askForRating(Context context) {
        if (MainActivity.isVisible) ratingPending = true;
        else showRatingNotification(context);
    }

    /**
     * Rated with 4 or more stars: the prompt is not shown again.
     */
    public static void setRated(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("alrmratngfir", true).apply();
        // Removes the scheduled rating alarm so the prompt cannot fire after the user has rated.
        cancelAlarm(context);
    }

    /**
     * Keeps how the rating screen ended: 3 for three stars, 2 for fewer or closed.
     */
    public static void setRatingStatus(Context context, int status) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ratingstatus", status).apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the welcome alarm carries firstLaunch=true. An intent with no extras falls through
        // to the rating path.
        if(intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("firstLaunch", false)) {
            if (MainActivity.isVisible) welcomePending = true;
            else showWelcomeNotification(context);
            return;
        }
        if (MainActivity.isVisible) ratingPending = true;
        else showRatingNotification(context);
    }
}
