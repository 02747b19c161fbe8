/*
 * Turns incoming GCM messages into a single notification that opens SplashActivity.
 * onMessageReceived parses the JSON string under "message" and passes it to handleNotification.
 * That method reads "type" and "data", picks the title, subtitle, channel and intent extras for
 * each type, and checks the notification preferences before posting. All notifications share id 7
 * and request code 0, so each new one replaces the previous. The nested notShowAgain receiver
 * handles the action added to some database-update notifications: it turns update notifications
 * off, reports this to the server and removes notification 7.
 */
package com.quatedor.radar.speedcam.Push;

import com.google.android.gms.gcm.GcmListenerService;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.radar.vote.LocaleHelper;
import app.radar.vote.SocialsMapTask;

import com.quatedor.radar.speedcam.AppUtils.AskRating;
import com.quatedor.radar.speedcam.SplashActivity.SplashActivity;
import com.quatedor.radar.speedcam.mapbox.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    @TargetApi(Build.VERSION_CODES.O)
    private void handleNotification(JSONObject message) throws JSONException {

        LocaleHelper.applySavedLanguage(this);
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String type = message.getString("type");
        intent.putExtra("type", type);
        // Read for every type, so a payload without "data" throws here, even for TYPE_VOTE_APP,
        // and the message is dropped.
        JSONObject data = message.getJSONObject("data");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String title = "";
        String subtitle = "";
        // Default channel; only TYPE_INVITATION switches to another.
        String channelId = "chnvote";
        switch (type) {
            case "TYPE_OPEN_APP":
                title = data.getString("title");
                subtitle = data.getString("subtitle");
                break;

            case "TYPE_WEB":
                title = data.getString("title");
                subtitle = data.getString("subtitle");
                intent.putExtra("url", data.getString("url"));
                break;

            case "TYPE_VOTE_UP":
                // Vote notifications stop here when the vote preference is off; the preference
                // defaults to true.
                if (!sharedPreferences.getBoolean(getString(R.string.pref_notifi_vote), true)) return;
                title = getApplicationContext().getString(R.string.push_voteddown);
                subtitle = getApplicationContext().getString(R.string.push_votedup_subtitle);
                // The payload key "lon" is passed on under the extra name "lng".
                intent.putExtra("lat", data.getDouble("lat"));
                intent.putExtra("lng", data.getDouble("lon"));
                break;

            case "TYPE_VOTE_DOWN":
                if (!sharedPreferences.getBoolean(getString(R.string.pref_notifi_vote), true)) return;
                title = getApplicationContext().getString(R.string.push_voteddown);
                subtitle = getApplicationContext().getString(R.string.push_voteddown_subtitle);
                intent.putExtra("lat", data.getDouble("lat"));
                intent.putExtra("lng", data.getDouble("lon"));
                break;

            case "TYPE_VOTE_APP":
                // Only asks for a rating; title and subtitle stay empty, so the check below posts
                // nothing for this type.
                AskRating.askForRating(this);
                break;

            case "TYPE_INVITATION":
                channelId = "chninvites";
                title = getApplicationContext().getString(R.string.invitation_accepted_title);
                subtitle = getApplicationContext().getString(R.string.invitation_accepted_subtitle);
                break;

            case "TYPE_DB_UPDATED":
                if (!sharedPreferences.getBoolean(getString(R.string.pref_notifi_updates), true)) return;
                // More than one new radar gives the counted message and an extra flag, e.g. radars
                // = 5; a count of 0 or 1, or no count at all, gives the generic text.
                int radars = data.optInt("radars", 0);
                if (radars > 1) {
                    subtitle = getApplicationContext().getString(R.string.push_new_radars_number, radars);
                    intent.putExtra("nwradarsindb2", true);
                } else
                    subtitle = getApplicationContext().getString(R.string.push_new_radars);
                title = getApplicationContext().getString(R.string.push_new_database);
                // Clears the existing task so the splash screen starts in a fresh one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
        }
        // FLAG_UPDATE_CURRENT with the fixed request code 0 replaces the extras of any pending
        // intent still held by an earlier notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Vote and invitation types are posted only when both title and subtitle are set and the
        // vote preference is on. Web, open-app and database-update types are posted
        // unconditionally. Unknown types and TYPE_VOTE_APP fall through with nothing shown.
        if ((!(title.isEmpty() || subtitle.isEmpty()) &&
                ((type.contains("VOTE") && sharedPreferences.getBoolean(getString(R.string.pref_notifi_vote), true))
                        || (type.equals("TYPE_INVITATION") && sharedPreferences.getBoolean(getString(R.string.pref_notifi_vote), true))))
                || type.equals("TYPE_WEB")
                || type.equals("TYPE_OPEN_APP")
                || type.equals("TYPE_DB_UPDATED")) {

            int colorAccent = ContextCompat.getColor(getApplicationContext(), R.color.colorSplash);


            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.pic_not)
                    .setContentTitle(title)
                    .setContentText(subtitle)
                    .setAutoCancel(true)
                    .setColor(colorAccent)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (type.equals("TYPE_DB_UPDATED")) {
                // Counts database-update notifications starting from 1. Stored values 1, 2 and 3
                // become 2, 3 and 4; the next one reads 4, gets the never-show action and resets
                // to 1, so the action appears on every fourth such notification.
                int counter = sharedPreferences.getInt("tmsdbupdn", 1);
                if (counter % 4 == 0) {
                    Intent neverIntent = new Intent(this, notShowAgain.class);
                    PendingIntent neverPendingIntent = PendingIntent.getBroadcast(this, 0, neverIntent, PendingIntent.FLAG_IMMUTABLE);
                    notificationBuilder.addAction(R.drawable.ic_baseline_lock_open_24, getString(R.string.noparknot), neverPendingIntent);
                    sharedPreferences.edit().putInt("tmsdbupdn", 1).apply();
                } else {
                    sharedPreferences.edit().putInt("tmsdbupdn", ++counter).apply();
                }
                notificationBuilder.setAutoCancel(true);
            }
            // The fixed id 7 replaces any notification shown before; notShowAgain cancels the same
            // id.
            notificationManager.notify(7, notificationBuilder.build());

        }
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            // A missing or malformed "message" string, or a JSONException from handleNotification,
            // is only logged.
            JSONObject message = new JSONObject(data.getString("message"));
            handleNotification(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class notShowAgain extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Turns update notifications off, then sends the unchanged vote setting to the server
            // together with false for updates.
            sharedPreferences.edit().putBoolean(context.getString(R.string.pref_notifi_updates), false).apply();
            boolean votes = sharedPreferences.getBoolean(context.getString(R.string.pref_notifi_vote), true);
            new SocialsMapTask(context).updateNotifications(votes, false);
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(7);
        }
    }
}
