/*
 * Adds ParkingTutorialFragment to a running MainActivity and taps its layout four times. It checks
 * that the tip texts come in the order firstpark_1, 3, 4, 2, and that the fragment is gone after
 * the fourth tap.
 */
package tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The parking tips the map lays over itself the first time it opens on the parked car */
@RunWith(AppTestRunner.class)
public class ParkingTutorialFragmentTest {

    @Test
    public void fourTapsThroughTheTips() {
        // previousStarted2 is the flag the first-launch tips store when they finish. Setting it
        // here, with a country, before setup marks those tips as already seen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("country", "3").putBoolean("previousStarted2", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Added by hand straight into main_container, not opened through the map.
        main.getSupportFragmentManager().beginTransaction().add(R.id.main_container, new ParkingTutorialFragment()).commitAllowingStateLoss();
        // Runs the pending transaction so the fragment's views exist before findViewById.
        ShadowLooper.idleMainLooper();
        TextView text = main.findViewById(R.id.firstText);
        View layout = main.findViewById(R.id.layfirst);
        assertEquals(main.getString(R.string.firstpark_1), text.getText().toString());
        layout.performClick();
        assertEquals(main.getString(R.string.firstpark_3), text.getText().toString());
        layout.performClick();
        assertEquals(main.getString(R.string.firstpark_4), text.getText().toString());
        layout.performClick();
        assertEquals(main.getString(R.string.firstpark_2), text.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.arrow1).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.arrow2).getVisibility());
        layout.performClick();
        // Idles so whatever the last tap posted has run before the fragments are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ParkingTutorialFragment));
    }
}
