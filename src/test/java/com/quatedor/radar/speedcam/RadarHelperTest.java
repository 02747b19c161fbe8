/*
 * Tests RadarHelper's start-of-drive location check on a fully set up MainActivity. With location
 * on, it checks the music stream volume and opens VolumeAlert for result when the volume is low;
 * with GPS off, it asks the system to turn location on. Each test sets one condition on the audio
 * or location shadow, runs the check, idles the main looper, and reads what the activity started.
 */
package com.quatedor.radar.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.SeekBar;

import androidx.preference.PreferenceManager;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.quatedor.radar.speedcam.AppUtils.VolumeAlert;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class RadarHelperTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    private MainActivity main;

    @Before
    public void openMain() {
        // The country is committed before the activity is built, so it is already stored when
        // MainActivity goes through setup.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("country", "3").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // the check a drive starts with (high accuracy, with alerts)
    private void checkLocationSettings() {
        new RadarHelper(main).checkLocationSettings(new LocationSettingsRequest.Builder().addLocationRequest(
                LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)), main, false, true, false);
        // Idling runs what the check posted to the main looper; before that, no activity start or
        // resolution request is recorded.
        ShadowLooper.idleMainLooper();
    }

    /** Location is on but the alert volume is low: the volume screen opens and its slider sets the volume */
    @Test
    public void lowVolumeOpensVolumeSlider() {
        // A music volume of 2 counts as low for the check, as the VolumeAlert start asserted next
        // shows.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        checkLocationSettings();
        ShadowActivity.IntentForResult volume = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VolumeAlert.class.getName(), volume.intent.getComponent().getClassName());
        // The volume screen is started for result with request code 199.
        assertEquals(199, volume.requestCode);

        SeekBar slider = Robolectric.buildActivity(VolumeAlert.class, volume.intent).setup().get().findViewById(R.id.alert_bar);
        // The slider spans up to the stream's maximum and starts at the current volume of 2.
        // Moving it to 12 writes straight to the music stream, which the second check then finds
        // loud enough.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), slider.getMax());
        assertEquals(2, slider.getProgress());
        slider.setProgress(12);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Drops earlier recorded starts, so the null assertion sees only what the second check
        // starts.
        shadowOf(main).clearNextStartedActivities();
        checkLocationSettings();
        assertNull(shadowOf(main).getNextStartedActivity()); // loud enough: nothing opens
    }

    /** With the GPS off the check asks the system to turn location on */
    @Test
    public void locationOffAsksToTurnItOn() {
        // With the GPS provider disabled, the check issues a resolution request with code 102 and
        // then starts the system location settings screen.
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        checkLocationSettings();
        assertEquals(102, shadowOf(main).getLastIntentSenderRequest().requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
