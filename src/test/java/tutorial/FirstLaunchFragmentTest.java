/*
 * Drives MainActivity under Robolectric through its first-launch tips, checking the text after
 * each tap, the stored flags and where the last taps lead. The test stores a country choice,
 * builds the activity and taps the tips layout seven times, reading firstText and the preferences
 * between taps. It then opens Settings from the navigation drawer and taps the help preference,
 * expecting the tips to come back with show_again_sp set.
 */
package tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.GDPRAlert;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class FirstLaunchFragmentTest {

    /**
     * Idles the main looper first, so pending fragment transactions have run, then answers whether
     * any attached fragment is a FirstLaunchFragment.
     */
    private static boolean showsTutorial(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FirstLaunchFragment) return true;
        }
        return false;
    }

    /** The first launch lays the tips over the main screen; the last one stores that they were seen, asks for consent and, without Play services, leaves; Settings > Help shows them again */
    @Test
    public void firstLaunchWalksTheTips() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stored before the activity is built, so the activity finds this country choice at setup.
        prefs.edit().putString("country", "3").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(showsTutorial(main));
        View layout = main.findViewById(R.id.layfirst);
        TextView text = main.findViewById(R.id.firstText);
        assertEquals(main.getString(R.string.welcome), text.getText().toString());
        layout.performClick();
        assertEquals(main.getString(R.string.usebottons), text.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.arrow5).getVisibility());
        // Four more taps take the tips from the third to the sixth; step only counts the taps.
        for (int step = 3; step <= 6; step++) layout.performClick();
        assertEquals(main.getString(R.string.search), text.getText().toString());
        // The seen flag stays unset until the last tip is tapped.
        assertFalse(prefs.getBoolean("previousStarted2", false));

        layout.performClick();
        assertTrue(prefs.getBoolean("previousStarted2", false));
        // The GDPR screen is started for a result, and the test checks it by its class name.
        assertEquals(GDPRAlert.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        layout.performClick();
        assertFalse(showsTutorial(main));

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_setting, 0);
        // Idles so the settings fragment's transaction runs before findFragmentById looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        ((app.settings.SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container))
                .findPreference(main.getString(R.string.pref_help)).performClick();
        assertTrue(showsTutorial(main));
        assertTrue(prefs.getBoolean("show_again_sp", false));
    }
}
