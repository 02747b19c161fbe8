/*
 * Full-screen rating prompt: the user picks stars, the button label adapts, and pressing the
 * button records the outcome through AskRating, logs an analytics event and finishes with a result
 * code the caller can read. Ratings of four or more count as rated and return RESULT_OK. Lower
 * ratings store a rating status and return RESULT_FIRST_USER. The close action stores status 2 and
 * returns RESULT_CANCELED. The menu also has a share action that sends an invite link, tagged with
 * the account's referral code when one exists.
 */
package com.quatedor.radar.speedcam.Help;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.AppUtils.AskRating;
import com.quatedor.radar.speedcam.mapbox.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import account.AccountSession;

public class VoteActivity extends AppCompatActivity {

    /**
     * Runs on every rating change and makes the button visible. It uses the same four-star
     * threshold as submitRating, so the label matches what a press will do.
     */
    private void updateRateButton(Button btn, RatingBar ratingBar, float rating, boolean fromUser) {
        btn.setText(getString(rating >= 4 ? R.string.rateme__dialog_button_google_play : R.string.rateme__dialog_button));
        btn.setVisibility(View.VISIBLE);
    }
    /**
     * Four stars and up store a local voted flag and mark the app as rated. Anything lower stores
     * status 3 for exactly three stars and 2 otherwise, so 3.5 stars maps to 2 and 1 star also
     * maps to 2. The event is logged before finish() in both branches.
     */
    private void submitRating (RatingBar ratingBar, final View view){
        if (ratingBar.getRating() >= 4) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("vtactivityvoted2", true).apply();
            AskRating.setRated(getApplicationContext());
            setResult(RESULT_OK);
        } else {
            AskRating.setRatingStatus(getApplicationContext(), ratingBar.getRating() == 3 ? 3 : 2);
            setResult(RESULT_FIRST_USER);
        }
        trackVote(ratingBar.getRating());
        finish();
    }
    /**
     * The analytics payload holds the raw star value, the saved country preference ("0" when
     * unset), the stored "times2" counter (0 when unset), and whether the launch intent carried
     * "intfrmnft" set to true.
     */
    private void trackVote(float rating) {
        Bundle params = new Bundle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        params.putFloat("rate", rating);
        params.putString("country", prefs.getString(getString(R.string.pref_country), "0"));
        params.putInt("times", prefs.getInt("times2", 0));
        params.putBoolean("from_notif", getIntent() != null && getIntent().getBooleanExtra("intfrmnft", false));
        FirebaseAnalytics.getInstance(this).logEvent("vote_activity", params);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.bg_toolbar);

        String appNameString = getString(R.string.rateme__dialog_first_title);
        toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_blue_light));
        toolbar.setTitle(appNameString);

        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote);

        setupToolbar();

        Button btn = findViewById(R.id.alert_btn);
        final RatingBar ratingBar = findViewById(R.id.ratingBar2);

        ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> VoteActivity.this.updateRateButton(btn, ratingBar1, rating, fromUser));
        btn.setOnClickListener(v -> submitRating(ratingBar, v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vote, menu);

        // Both menu icons get the same light-blue tint. Items without an icon are left as they
        // are.
        Drawable icon = menu.findItem(R.id.action_share).getIcon();
        if (icon != null) {
            icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.color_blue_light), PorterDuff.Mode.SRC_ATOP);
        }

        icon = menu.findItem(R.id.action_close).getIcon();
        if (icon != null) {
            icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.color_blue_light), PorterDuff.Mode.SRC_ATOP);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        if (id == R.id.action_share) {
            Intent sendIntent = new Intent();
            // A null or empty referral code falls back to the plain link with no ref parameter.
            String referralCode = AccountSession.getInstance(getApplicationContext()).getReferralCode();

            sendIntent.setAction(Intent.ACTION_SEND);
            if (referralCode != null && !referralCode.isEmpty()) {
                // Locale.ENGLISH keeps the link's formatting independent of the device locale.
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.ENGLISH, "http://www.invitelink.example/invites.php?ref=%s", referralCode));
            } else {
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.invitelink.example/invites.php");
            }
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }

        if (id == R.id.action_close) {
            // Closing stores status 2, the same value used for ratings below three stars.
            AskRating.setRatingStatus(getApplicationContext(), 2);
            setResult(RESULT_CANCELED);
            finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }
}
