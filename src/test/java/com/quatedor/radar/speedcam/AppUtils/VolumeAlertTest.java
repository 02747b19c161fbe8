/*
 * Opens the VolumeAlert screen, clicks play, and checks both the toast and the text
 * TTSServiceTest.runTts reports as spoken.
 */
package com.quatedor.radar.speedcam.AppUtils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.TTSServiceTest;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class VolumeAlertTest {

    /** The volume screen's play button speaks a test alert */
    @Test
    public void playButtonSpeaksTestAlert() {
        Application app = RuntimeEnvironment.getApplication();
        VolumeAlert screen = Robolectric.buildActivity(VolumeAlert.class).setup().get();
        screen.findViewById(R.id.play_button).performClick();
        assertEquals(app.getString(R.string.playingTest), ShadowToast.getTextOfLatestToast());
        // The spoken text is compared verbatim, including the alert said twice with a full stop
        // between, so any change to the test alert's wording or repetition fails here.
        assertEquals("Attention, Speed camera 50. Attention, Speed camera 50", TTSServiceTest.runTts(app));
    }
}
