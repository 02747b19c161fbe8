/*
 * Opens MainActivity with the "vote" extra, takes the rating request it starts, and builds
 * VoteActivity from that request in each case. rate() sets the stars and checks that the send
 * button's label follows them. Five stars show the store label and answer RESULT_OK; two stars
 * show the feedback label and answer RESULT_FIRST_USER. Each test then checks the result passed
 * back to MainActivity, the prefs it writes and the intents it starts.
 */
package com.quatedor.radar.speedcam.Help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The rating screen as MainActivity opens it from the rating notification.
 */
@RunWith(AppTestRunner.class)
public class VoteActivityTest {

    private Application app;
    private SharedPreferences prefs;
    private MainActivity main;
    private Intent voteIntent;

    @Before
    public void openFromNotification() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("vote", true)).setup().get();
        voteIntent = shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /**
     * buttonText is a string resource id. The label is compared after the rating is set, which
     * proves the button text changes with the stars.
     */
    private VoteActivity rate(float stars, int buttonText) {
        VoteActivity vote = Robolectric.buildActivity(VoteActivity.class, voteIntent).setup().get();
        ((RatingBar) vote.findViewById(R.id.ratingBar2)).setRating(stars);
        Button send = vote.findViewById(R.id.alert_btn);
        assertEquals(app.getString(buttonText), send.getText().toString());
        send.performClick();
        assertTrue(vote.isFinishing());
        return vote;
    }

    @Test
    public void fiveStarsOpenTheStoreListing_andEndThePrompts() {
        VoteActivity vote = rate(5, R.string.rateme__dialog_button_google_play);
        assertEquals(Activity.RESULT_OK, shadowOf(vote).getResultCode());
        // After RESULT_OK comes back, MainActivity starts a view intent for the app's own package
        // listing and sets "alrmratngfir".
        shadowOf(main).receiveResult(voteIntent, Activity.RESULT_OK, null);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=" + app.getPackageName()));
        assertTrue(prefs.getBoolean("alrmratngfir", false));
    }

    @Test
    public void fewerStarsAreSentAsFeedback_andShareSendsTheInviteLink() {
        VoteActivity vote = rate(2, R.string.rateme__dialog_button);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(vote).getResultCode());
        // "ratingstatus" holds the stars given, here 2. The flag that ends the prompts stays unset
        // for a low rating.
        assertEquals(2, prefs.getInt("ratingstatus", 0));
        assertFalse(prefs.getBoolean("alrmratngfir", false));

        // The user id is committed before the share screen is built, and the shared text must end
        // with it as the ref parameter.
        prefs.edit().putString("userid", "CODE42").commit();
        VoteActivity share = Robolectric.buildActivity(VoteActivity.class, voteIntent).setup().get();
        shadowOf(share).clickMenuItem(R.id.action_share);
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("invites.php?ref=CODE42"));
    }
}
