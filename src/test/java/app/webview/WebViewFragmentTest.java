/*
 * Robolectric tests of WebViewFragment as MainActivity shows it: which address the drawer's
 * speed-limits item loads, that a full address passed to newInstance is loaded unchanged, and how
 * the fragment's WebViewClient reports load errors. Both tests put the same preferences in place
 * before building the activity. The error test calls the client's onReceivedError directly, with a
 * proxy standing in for WebResourceRequest, and counts toasts.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

/**
 * AppTestRunner runs these tests on Robolectric, so WebView and toasts go through its shadows.
 */
@RunWith(AppTestRunner.class)
public class WebViewFragmentTest {

    /** The drawer's Speed limits item loads the tables page; a full address is loaded as given */
    @Test
    public void speedLimitTables() {
        // commit writes the values synchronously, so they are in place before the activity reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("country", "3").putBoolean("previousStarted2", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_speedlimits, 0);
        // Runs the fragment transaction the drawer action queued, so the WebView exists before
        // findViewById.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = main.findViewById(R.id.webview);
        // The drawer item loads the plain http tables address.
        assertEquals("http://www.speedlimits.example/tables/", shadowOf(page).getLastLoadedUrl());

        main.showFragmentOverlay(WebViewFragment.newInstance("https://www.speedlimits.example/tables/fr.html"));
        shadowOf(Looper.getMainLooper()).idle();
        // The overlay is the second fragment in the manager, after the speed-limits one.
        WebView other = main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.webview);
        assertEquals("https://www.speedlimits.example/tables/fr.html", shadowOf(other).getLastLoadedUrl());
    }

    /**
     * isForMainFrame answers page; every other method answers the same Uri, which is what getUrl
     * needs.
     */
    private static WebResourceRequest request(boolean page) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? page : Uri.parse("http://www.speedlimits.example/tables/x"));
    }

    /** A failed image of the page shows nothing; the page failing shows "Error", but not once the screen has gone */
    @Test
    public void onlyTheFailedPageIsShown() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("country", "3").putBoolean("previousStarted2", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_speedlimits, 0);
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = main.findViewById(R.id.webview);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A host lookup failure, the kind that occurs when the device has no network.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };

        // A failed subresource, such as an image, must not show a toast.
        client.onReceivedError(page, request(false), error);
        assertEquals(0, ShadowToast.shownToastCount());
        // A failure of the page itself shows the Error toast.
        client.onReceivedError(page, request(true), error);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());

        // After switching drawer items and idling, the fragment's screen is gone, but the old
        // client is still called directly.
        nav.getMenu().performIdentifierAction(R.id.nav_fenlator, 0);
        shadowOf(Looper.getMainLooper()).idle();
        client.onReceivedError(page, request(true), error);
        // The count stays at the one earlier toast, so no error is shown for a screen that has
        // gone.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
