/*
 * Stops the background service from anywhere in the process: stopBackgroundService clears the
 * shared running flag, stops BgService and cancels notification 18233. StopButtonAux first sends a
 * local "msgauxnfgta" broadcast so in-process listeners can react, then calls
 * stopBackgroundService.
 */
package com.quatedor.radar.speedcam.Widget

import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

abstract class BgServiceAux : Service() {

    companion object {
        /**
         * Lives in the companion, so it is shared by the whole process and reset only by
         * stopBackgroundService.
         */
        private var running = false

        fun stopBackgroundService(context: Context) {
            running = false
            context.stopService(Intent(context, BgService::class.java))
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(18233)
        }

        class StopButtonAux : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val messageIntent = Intent("msgauxnfgta")
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent)
                stopBackgroundService(context)
            }
        }
    }
}
