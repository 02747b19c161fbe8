package app.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class WebViewFragmentTest {

    /** J93: the drawer's Speed limits item loads the tables page; a full address is loaded as given */
    @Test
    public void speedLimitTables() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("country", "3").putBoolean("previousStarted2", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_speedlimits, 0);
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = main.findViewById(R.id.webview);
        assertEquals("http://www.speedlimits.example/tables/", shadowOf(page).getLastLoadedUrl());

        main.showFragmentOverlay(WebViewFragment.newInstance("https://www.speedlimits.example/tables/fr.html"));
        shadowOf(Looper.getMainLooper()).idle();
        WebView other = main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.webview);
        assertEquals("https://www.speedlimits.example/tables/fr.html", shadowOf(other).getLastLoadedUrl());
    }
}
