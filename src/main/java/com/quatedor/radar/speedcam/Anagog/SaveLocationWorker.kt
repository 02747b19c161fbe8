/*
 * Fetches one high-accuracy position from the fused location provider in a background worker. It
 * saves the latitude, longitude and a timestamp to default shared preferences, shows a parked
 * notification, then reports back through AnagogHelper.onLocationSaved. doWork gates on
 * hasLocationPermission first. It returns failure when permission is missing or anything throws,
 * retry when no fix comes back, and success once saveLocation has run.
 */
package com.quatedor.radar.speedcam.Anagog

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.quatedor.radar.speedcam.mapbox.R
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.tasks.await

class SaveLocationWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    @SuppressLint("MissingPermission")
    override suspend fun doWork() = try {
        if (!hasLocationPermission()) {
            Result.failure()
        } else {
            val locationClient = LocationServices.getFusedLocationProviderClient(applicationContext)
            val location = try {
                // Passing null as the cancellation token makes the request uncancellable, and
                // await suspends until the Play services Task completes, which may yield a null
                // location when no fix is available.
                locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            if (location != null) {
                saveLocation(appContext, location.latitude, location.longitude)
                Result.success()
            } else {
                // Retry asks WorkManager to run the worker again later under its backoff policy,
                // so a missing fix is treated as temporary.
                Result.retry()
            }
        }
    } catch (e: Exception) {

        e.printStackTrace()
        Result.failure()
    }


    private fun hasLocationPermission(): Boolean {
        val fineLocationGranted = ContextCompat.checkSelfPermission(
            applicationContext,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Before Android 10 there is no separate background-location permission, so that check
        // counts as granted there.
        val backgroundLocationGranted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
                applicationContext,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

        return fineLocationGranted && backgroundLocationGranted
    }

    private fun saveLocation(context: Context, lat: Double, lng: Double) {
        val settings = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // A fix is stored only when both coordinates are non-zero, so latitude 45.8 with longitude
        // 0.0 is skipped; onLocationSaved below still runs either way.
        if (lat != 0.0 && lng != 0.0) {
            try {
                val locationtime = System.currentTimeMillis()
                // Coordinates are stored as strings, e.g. 45.81 becomes "45.81", so readers must
                // parse them; "cardtime" holds epoch milliseconds.
                settings.putString("carlatitude", "" + lat)
                settings.putString("carlongitude", "" + lng)
                settings.putLong("cardtime", locationtime)
                settings.apply()
                AnagogHelper.showParkedNotification(
                    context,
                    context.getString(R.string.parkingongauge),
                    context.getString(R.string.parkingongaugeopenmap),
                    false
                )
            } catch (e: NullPointerException) {
                Log.d("SaveLocationWorker", "", e)
            }
        }
        AnagogHelper.onLocationSaved(context)
    }
}
