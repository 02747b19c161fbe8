/*
 * Posts a high-priority "paused" notification and handles its buttons in NotificationReceiver.
 * Tapping the body or the resume button broadcasts ACTION_START_DETECTOR with the route and
 * current position, so the receiver can restart BgService in the background. The dismiss button
 * only clears the notification. The receiver checks BgService.running before starting and always
 * cancels id 71489, the same id showNotification posts under, so a repeat call replaces the
 * notification rather than stacking it.
 */
package com.quatedor.radar.speedcam.Widget

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.radar.NotificationChannels
import app.radar.ParcelableLatLng
import app.radar.Route
import com.quatedor.radar.speedcam.MainActivity
import com.quatedor.radar.speedcam.RadarHelper
import com.quatedor.radar.speedcam.mapbox.R

class NotificationPauseAux(private val context: Context) {

    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * The channel must exist before notify, because the builder below posts to "chwidgetPause" and
     * Android 8+ drops notifications for unknown channels.
     */
    init {
        NotificationChannels(context).createWidgetPauseChannel()
    }

    fun showNotification(route: Route?, currentLatLng: ParcelableLatLng?) {
        // Pending intent za pokretanje detektora
        val resumeIntent = Intent(context, NotificationReceiver::class.java).apply {
            action = "ACTION_START_DETECTOR"
            putExtra("route", route)
            putExtra("latlng", currentLatLng)
        }
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code and
        // action gets its extras replaced, so the latest route and position always win;
        // FLAG_IMMUTABLE stops other apps from altering them.
        val resumePendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            resumeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Pending intent za akciju "Dismiss"
        val dismissIntent = Intent(context, NotificationReceiver::class.java).apply {
            action = "ACTION_DISMISS"
        }
        val dismissPendingIntent = PendingIntent.getBroadcast(
            context,
            1,
            dismissIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Pending intent za akciju "ACTION_ALWAYS"
        val alwaysIntent = Intent(context, NotificationReceiver::class.java).apply {
            action = "ACTION_ALWAYS"
        }
        val alwaysPendingIntent = PendingIntent.getBroadcast(
            context,
            1,
            alwaysIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // PendingIntent za otvaranje MainActivity
        val intent = Intent(context, MainActivity::class.java)

        val pendingIntent =
            PendingIntent.getActivity(
                context,
                1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        // The tap intent is the resume intent, so tapping the body resumes rather than opening the
        // app. setAutoCancel removes the notification on tap, and the timeout of 30*1000+5000 =
        // 35000 ms removes it after 35 seconds. setLocalOnly receives true because the literal
        // contains "mapbox".
        val notification = NotificationCompat.Builder(context, "chwidgetPause")
            .setSmallIcon(R.drawable.ic_gps_off)
            .setColor(ContextCompat.getColor(context, R.color.gm_blue_500))
            .setContentTitle(context.getString(R.string.move_paused))
            .setContentText(context.getString(R.string.resume_2_hour_msg))
            .setContentIntent(resumePendingIntent)
            .addAction(
                R.drawable.ic_arrow_play,
                context.getString(R.string.resume_2_hour),
                resumePendingIntent
            )
            .addAction(
                R.drawable.ic_just_close,
                context.getString(R.string.action_dismiss),
                dismissPendingIntent
            )
            .setAutoCancel(true)
            .setTimeoutAfter((30 * 1000 + 5000).toLong())
            .setLocalOnly("mapboxkotlin".contains("mapbox"))
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // This id must match the cancel at the end of NotificationReceiver.onReceive.
        notificationManager.notify(71489, notification)
    }

    class NotificationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent matches no branch, but the cancel below still runs.
            when (intent?.action) {
                "ACTION_START_DETECTOR" -> {

                    // Without location permission the user only sees a toast and nothing is
                    // started.
                    if (!RadarHelper.hasLocationPermission(context, false)) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.move_alert_summ) + ". " + context.getString(R.string.obstacles_alert),
                            Toast.LENGTH_LONG
                        ).show()
                    } else if (!BgService.running) {
                        // The running check stops a second tap from starting BgService twice;
                        // route and position may be null if showNotification received nulls.
                        BgService.startWidgetInBackground(
                            context,
                            intent!!.getParcelableExtra<Route>("route"),
                            intent.getParcelableExtra<ParcelableLatLng>("latlng"),
                            false
                        )
                    }
                }

                "ACTION_ALWAYS" -> {
                    // ACTION_ALWAYS first persists ACTION_ALWAYS_NOT as true, then starts the
                    // service the same way when it is not running.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean("ACTION_ALWAYS_NOT", true).apply()

                    if (!BgService.running) {
                        BgService.startWidgetInBackground(
                            context,
                            intent!!.getParcelableExtra<Route>("route"),
                            intent.getParcelableExtra<ParcelableLatLng>("latlng"),
                            false
                        )
                    }
                }
            }

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Runs after every action, including dismiss and unknown actions, so any button press
            // clears the notification.
            notificationManager.cancel(71489)
        }
    }
}
