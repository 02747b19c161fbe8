package app.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quatedor.radar.speedcam.mapbox.R;

import app.radar.MainFragment;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * A simple {@link app.radar.MainFragment} subclass.
 * Use the {@link WebViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WebViewFragment extends MainFragment {
    /**
     * Read back from the arguments in onCreate and null if they held no "param1" entry, in which case
     * the check in onCreateView throws.
     */
    private String url;
    private SmoothProgressBar progressBar;
    private WebView webView;
    private MenuItem backMenuItem;


    public WebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment WebViewFragment.
     */
    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        // The key must match the one read back in onCreate.
        args.putString("param1", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("param1");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_webview, menu);
        // Stays null until the menu is created, so the page callbacks below check it before use.
        backMenuItem = menu.findItem(R.id.action_back);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_table_speed_limits, container, false);
        // Assigned before the client is attached, since onPageStarted and onPageFinished use it.
        progressBar = view.findViewById(R.id.pocket);
        progressBar.progressiveStart();
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A scale of 1 percent, together with overview mode and the wide viewport, starts pages
        // fully zoomed out.
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (backMenuItem != null)
                    backMenuItem.setVisible(view.canGoBack());
                // False lets the WebView load the link itself; only the back item's visibility is
                // refreshed here.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
                if (backMenuItem != null)
                    backMenuItem.setVisible(view.canGoBack());
                // Zooms out again after every finished page, including ones reached by links.
                webView.zoomOut();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the page itself failing is shown, not one of its images or scripts, and not
                // once the screen has gone.
                if (request.isForMainFrame() && getContext() != null)
                    Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
            }
        });
        if (url.contains("http") || url.contains("www")) {
            webView.loadUrl(url);
        } else webView.loadUrl("http://www.speedlimits.example/tables/" + url);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Navigates only when there is history; super is called for every item either way.
        if (item.getItemId() == R.id.action_back && webView.canGoBack())
            webView.goBack();
        return super.onOptionsItemSelected(item);
    }
}
