/*
 * Exercises spoken and audible alerts. RadarRepository asks for a TTSService start, and runTts
 * plays the system's part: it builds that service from the recorded intent, completes the
 * text-to-speech init and reads what was spoken. Whether the camera counts as facing the same way
 * comes from the bearing built by heading(). Preferences and audio state set inside each test
 * decide between voice, vibration, ringtone and output routing.
 */
package com.quatedor.radar.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import androidx.preference.PreferenceManager;

import app.radar2.CameraPoint;
import app.radar2.RadarRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(AppTestRunner.class)
public class TTSServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service command the app sent last, as the system would, and returns what was spoken */
    public static String runTts(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(TTSService.class.getName(), intent.getComponent().getClassName());
        // Added before the service is created so the shadow engine reports the default locale as
        // available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        Robolectric.buildService(TTSService.class, intent).create().startCommand(0, 1);
        // No engine instance means nothing was spoken, which the voice-off test expects as null.
        if (ShadowTextToSpeech.getLastTextToSpeechInstance() == null) return null;
        // The init callback has to be fired by hand before the engine's last spoken text is read.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        return tts.getLastSpokenText();
    }

    private static Location heading(float bearing) {
        Location location = new Location("gps");
        location.setBearing(bearing);
        return location;
    }

    /** The detector's alert for a 50 km/h fixed camera is spoken, noting a camera facing the other way */
    @Test
    public void speaksCameraAlert() {
        RadarRepository repo = new RadarRepository(app);
        // Camera facing 90 and heading 80 are 10 degrees apart, so the alert has no direction note
        // and is said twice.
        repo.speakAlert(new CameraPoint(48.0, 2.0, "50", 1, 50, 90), heading(80), false);
        assertEquals("Attention, Speed camera 50. Attention, Speed camera 50", runTts(app));

        // Facing 270 against heading 80 is 190 degrees off, which the alert calls the opposite
        // direction.
        repo.speakAlert(new CameraPoint(48.0, 2.0, "mobil", 2, 0, 270), heading(80), false);
        assertEquals("Attention, Mobile speed camera in the opposite direction. "
                + "Attention, Mobile speed camera in the opposite direction", runTts(app));
    }

    /** With the voice off the alert rings, and vibrates when that is on */
    @Test
    public void ringsAndVibratesWhenVoiceIsOff() {
        // Voice off, vibration on and a ringtone file chosen; the ring stream is also given a
        // non-zero volume before the alert.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_voice", false)
                .putBoolean("pref_vibrate", true).putString("pref_ringtone", "file:///alert.ogg").commit();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source reports a 1000 ms duration so the shadow player can prepare and start; each
        // created player is collected for the state check.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        new RadarRepository(app).speakAlert(new CameraPoint(48.0, 2.0, "50", 1, 50, 90), heading(80), false);
        assertNull(runTts(app));
        assertEquals(4000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    /** The "detector ready" greeting */
    @Test
    public void greetsWhenDetectorStarts() {
        new RadarRepository(app).playStartSpeech();
        assertEquals("Speed camera detector ready", runTts(app));
    }

    /** Phone speaker with a headset on: the volume raised for an alert comes back, though a second alert came while it spoke */
    @Test
    public void raisedVolumeIsRestoredAfterTwoAlertsInARow() {
        // With output setting "3" and a wired headset attached, the first alert raises the music
        // stream from 5 to its maximum.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_sound_output", "3").commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        RadarRepository repo = new RadarRepository(app);
        repo.speakAlert(new CameraPoint(48.0, 2.0, "50", 1, 50, 90), heading(80), false);
        ServiceController<TTSService> service = Robolectric.buildService(TTSService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        repo.speakAlert(new CameraPoint(48.0, 2.0, "mobil", 2, 0, 90), heading(80), false);
        // Same service instance, start id 2, sent while the first utterance still speaks; if this
        // start saved the already raised volume as the one to restore, the stream would stay at
        // maximum instead of returning to 5.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle(); // both utterances end
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
