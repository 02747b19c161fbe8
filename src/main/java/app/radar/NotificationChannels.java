/*
 * Registers the app's Android notification channels. Each has its own id, names from string
 * resources, an importance, and vibration, light and badge settings. Every create method passes
 * these settings to createChannel, which builds the channel and gives it to the system
 * NotificationManager. createAll creates the set once and records success in default shared
 * preferences under "chnlscrt". On later calls it skips all of its work while that flag is true.
 */
package app.radar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.mapbox.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NotificationChannels {

    private final Context context;

    public NotificationChannels(Context context) {
        this.context = context;
    }

    /**
     * Returns true on failure, when no NotificationManager is available, and false after creating
     * the channel.
     */
    private boolean createChannel(String channelId, String name, String description,
                                  int importance, boolean enableVibration, boolean enableLights,
                                  boolean showBadge) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android 8.0 (API 26), so every method here assumes
        // that level.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationChannel.setShowBadge(showBadge); //show badge
        notificationChannel.setDescription(description);
        notificationChannel.enableLights(enableLights);
        notificationChannel.setLightColor(Color.MAGENTA);
        notificationChannel.enableVibration(enableVibration);
        // Clearing the sound makes the communication channel silent; every other channel keeps the
        // default notification sound.
        if(channelId.equals("chcommunication")){
            notificationChannel.setSound(null, null);
        }
        // The pattern alternates wait and vibrate times in milliseconds, starting with a 100 ms
        // wait.
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        if (notificationManager != null) {
            // Once a channel id exists, creating it again only updates its name and description.
            // Changing the other settings here therefore does not affect channels already on a
            // device.
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            return true;
        }
        return false;
    }

    private boolean createInvitesChannel() {
        return createChannel("chninvites", context.getString(R.string.prefs_not_invites_title),
                context.getString(R.string.prefs_not_invites_subtitle),
                NotificationManager.IMPORTANCE_DEFAULT, true, true, true);
    }

    private boolean createUpdatesChannel() {
        return createChannel("chnupdate", context.getString(R.string.prefs_not_updates_title),
                context.getString(R.string.prefs_not_updates_subtitle),
                NotificationManager.IMPORTANCE_DEFAULT, false, false, true);
    }

    private boolean createVoteChannel() {
        return createChannel("chnvote", context.getString(R.string.pref_notifications_vote_title),
                context.getString(R.string.prefs_not_vote_subtitle),
                NotificationManager.IMPORTANCE_DEFAULT, false, true, true);
    }

    public boolean createCommunicationChannel() {
        return createChannel("chcommunication", context.getString(R.string.channel_communications_title),
                context.getString(R.string.channel_communications_subtitle),
                NotificationManager.IMPORTANCE_DEFAULT, false, false, false);
    }

    public boolean createAnagogChannel() {
        // IMPORTANCE_LOW shows these notifications without sound; the park channel below uses the
        // same level.
        return createChannel("chnland8", context.getString(R.string.fenlaTor) + ". " + context.getString(R.string.pref_anagog_oreo),
                context.getString(R.string.pref_anagog_oreo), NotificationManager.IMPORTANCE_LOW,
                false, false, false);
    }

    public boolean createRadarChannel() {
        // IMPORTANCE_HIGH lets radar alerts make sound and appear as heads-up notifications; the
        // widget pause channel uses the same level.
        return createChannel("chnradar", context.getString(R.string.nav_widget) + ": " + context.getString(R.string.pref_header_notifications),
                context.getString(R.string.pref_header_notifications), NotificationManager.IMPORTANCE_HIGH, true, true, true);
    }

    // The "detector paused" notification of Widget.NotificationPauseAux.
    public boolean createWidgetPauseChannel() {
        // createAll does not create this channel, so it is registered only when this method is
        // called.
        return createChannel("chwidgetPause", context.getString(R.string.move_paused), context.getString(R.string.resume_2_hour_msg), NotificationManager.IMPORTANCE_HIGH, false, false, true);
    }

    public boolean createParkChannel() {
        return createChannel("chnpark", context.getString(R.string.fenlaTor), context.getString(R.string.carparked), NotificationManager.IMPORTANCE_LOW, false, true, true);
    }

    public void createAll(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag defaults to false, so the first call creates every channel.
        boolean channelsCreated = sharedPreferences.getBoolean("chnlscrt", false);
        if(!channelsCreated) {
            try {
                // stops creating channels after the first one that fails
                boolean error = false;
                error = (error || createRadarChannel());
                error = (error || createInvitesChannel());
                error = (error || createParkChannel());
                error = (error || createVoteChannel());
                error = (error || createAnagogChannel());
                error = (error || createUpdatesChannel());
                error = (error || createCommunicationChannel());
                // The flag becomes true only when all seven channels were created; after a failure
                // it stays false, and the next createAll tries every channel again.
                sharedPreferences.edit().putBoolean("chnlscrt", !error).apply();
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                // An exception also leaves the flag false, so creation is retried on the next
                // call.
                sharedPreferences.edit().putBoolean("chnlscrt", false).apply();
            }
        }

    }

}
