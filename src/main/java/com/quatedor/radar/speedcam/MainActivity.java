package com.quatedor.radar.speedcam;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.quatedor.radar.speedcam.Anagog.AnagogHelper;
import com.quatedor.radar.speedcam.AppUtils.AskRating;
import com.quatedor.radar.speedcam.CountrySelector.CountrycodeActivity;
import com.quatedor.radar.speedcam.CountrySelector.DbDownloader;
import com.quatedor.radar.speedcam.Help.VoteActivity;
import com.quatedor.radar.speedcam.Push.GcmIntentService;
import com.quatedor.radar.speedcam.mapbox.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.nio.file.Files;

import account.AccountSession;
import app.fenlator.FenlaTorFragment;
import app.map.MapFragment;
import app.radar.vote.LocaleHelper;
import app.radar.vote.SocialsMapTask;
import app.radar2.CameraPoint;
import app.radar2.RadarRepository;
import app.settings.SettingsFragment;
import app.userreport.UserMarkersFragment;
import app.webview.WebViewFragment;
import cn.pedant.SweetAlert.SweetAlertDialog;
import config.AdConfig;
import tutorial.FirstLaunchFragment;

/**
 * The host of the app's screens: a toolbar over the container the screens are shown in, and the
 * navigation drawer that picks them.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    // Direction of the last change of screen (-1 down, 1 up), read by the screens' animations.
    public static int lastSelectionOrder = 0;
    // True between onResume and onPause.
    public static boolean isResumed = false;
    // What the map screen is doing: 0 exploring, 1 tracking, 2 navigating.
    public static int navMode = 0;

    private DrawerLayout drawer;
    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applySavedLanguage(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // First run: no country chosen yet, so the country list opens in first-run mode
        if (PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_country), "0").equals("0"))
            startActivityForResult(new Intent(this, CountrycodeActivity.class).putExtra("bundle_type", true), 5);
        billingManager.initBilling(this, getIntent(), false, true, false, null);
        if (savedInstanceState == null) startCommunications();
        showStartScreens();
        // issue 6: the background-location prompt opens the car finder with its dialog
        if ("gobglocation".equals(getIntent().getStringExtra("fenlator"))) {
            fenlaTorRequested = true;
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_fenlator));
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The screen of each item of R.menu.drawer
        Fragment screen = null;
        drawer.closeDrawers();
        if (item.getItemId() == R.id.nav_fenlator) screen = FenlaTorFragment.newInstance(false);
        if (item.getItemId() == R.id.nav_myradars) screen = UserMarkersFragment.newInstance(true);
        if (item.getItemId() == R.id.nav_review) screen = new MapFragment();
        if (item.getItemId() == R.id.nav_setting) screen = SettingsFragment.newInstance(serverResponse);
        if (item.getItemId() == R.id.nav_speedlimits) screen = WebViewFragment.newInstance("");
        if (screen == null) {
            return false;
        }
        showScreen(screen, item);
        return true;
    }

    // Shows the screen of the menu item, sliding up when the item is below the current one.
    private void showScreen(Fragment screen, MenuItem item) {
        Menu menu = navigationView.getMenu();
        int from = menu.size();
        int to = 0;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isChecked()) from = i;
            if (menu.getItem(i) == item) to = i;
        }
        lastSelectionOrder = to > from ? 1 : -1;
        item.setChecked(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, screen).commit();
    }

    // --- issue 14: push messages, rating, invites and install referrer ---
    // True between onStart and onStop.
    public static boolean isVisible = false;
    private static final int REQUEST_VOTE = 2403;

    // At each start of the app: push registration, the welcome and rating alarms (by the count of
    // starts), the install referrer; from the rating notification, the rating screen.
    private void startCommunications() {
        GcmIntentService.startRegistrationIfNeeded(this, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int starts = prefs.getInt("times2", 0) + 1;
        prefs.edit().putInt("times2", starts).apply();
        AskRating.scheduleWelcome(this, 0);
        AskRating.scheduleRating(this, starts);
        new InstallReferrerHandler(this).startReferrerConnection();
        if (getIntent().getBooleanExtra("vote", false)) {
            startActivityForResult(new Intent(this, VoteActivity.class).putExtra("intfrmnft", true), REQUEST_VOTE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
    }

    // Alarms that fired while the app was on screen are set again for later.
    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
        if (AskRating.ratingPending) AskRating.scheduleRatingReminder(this);
        if (AskRating.welcomePending) AskRating.scheduleWelcome(this, 0);
    }
    // --- end of issue 14 ---

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    // Declared here so that RadarHelper (same package) can pass a settings-check result on.
    // Request 5: the first-run country list.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen country, its database downloaded: its position and its name
        if (requestCode == 5 && resultCode == RESULT_OK)
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(getString(R.string.pref_country), data.getStringExtra("countrycode"))
                    .putString("countryname", data.getStringExtra("countryname")).apply();
        if ((requestCode == 1927 || requestCode == 1342812) && resultCode == RESULT_OK) {
            billingManager.handleActivityResult(requestCode, data, this);
        }
        // rated 4 or more stars: the store listing (issue 14)
        if (requestCode == REQUEST_VOTE && resultCode == RESULT_OK) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
        if (requestCode == REQUEST_ACCOUNT && resultCode == RESULT_OK && data != null) onAccountChosen(data);
        if (requestCode == REQUEST_CONSENT) onConsentResult(resultCode);
        // issue 6: the parking disclaimer's choice; overlay permission asked by the car finder
        if (requestCode == DISCLAIMER_REQUEST) new AnagogHelper(this).saveSettings(resultCode, data);
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if ((requestCode == 200 || requestCode == 201) && screen instanceof FenlaTorFragment) screen.onActivityResult(requestCode, resultCode, data);
    }

    // ---- Premium (issue 13): billing, the plan pickers' results and the purchase outcome ----
    // Read and set by the other version's plan picker (subscription.SubscriptionActivity)
    public static boolean showBackToClose = false;
    public boolean subscriptionOpened = false;
    // Premium state: started in onCreate (promo "free" or the store's purchases)
    final BillingManager billingManager = new BillingManager();

    // The trip-limit dialog's "subscribe": the plan picker (subscriptions) or the in-app purchase
    public void openSubscriptions() {
        billingManager.loadProducts(this, 1927, false);
    }

    public void onPurchaseSuccess(boolean premium, boolean fromSettings) {
        new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE).setTitleText(R.string.purchase_done).show();
    }

    public void showPurchaseError() {
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE).setTitleText(R.string.purchase_failed).show();
    }

    // --- issue 7: members the review and my-cameras screens (MapFragment, UserMarkersFragment) call ---
    private static final int REQUEST_ACCOUNT = 1707;
    private Location lastLocation;

    // The sign-in gate: true when signed in, else it opens the account chooser (reason as its text)
    public boolean checkAccount(String reason) {
        if (AccountSession.getInstance(this).getEmail() != null) return true;
        startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, reason, null, null, null), REQUEST_ACCOUNT);
        return false;
    }

    public boolean checkLogin(String reason) {
        return checkAccount(reason);
    }

    public boolean requireLogin(String reason) {
        return checkAccount(reason);
    }

    // An account's name is its e-mail; the part before "@" is the user's nick. The chooser gives no token.
    private void onAccountChosen(Intent data) {
        String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        AccountSession.getInstance(this).setAccount(email, name);
        // the server answers the user's code, which invitations carry (getInvites, the invite link)
        new SocialsMapTask(this).createUserToken(name, email, "", userId -> {
            if (userId != null) PreferenceManager.getDefaultSharedPreferences(this).edit().putString("userid", userId).apply();
        });
    }

    // Reward points for reviewing other users' cameras
    public void addPoints(int points) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putInt("points", prefs.getInt("points", 0) + points).apply();
    }

    // One of the user's cameras was deleted (id: CameraPoint.getId()): drop it from the main map's
    // saved copy of the server cameras (RadarRepository type 1, file "db" + country)
    public void onRadarDeleted(String id) {
        String file = "db" + PreferenceManager.getDefaultSharedPreferences(this).getString("country", "0");
        try {
            JSONObject db = new JSONObject(new String(Files.readAllBytes(getFileStreamPath(file).toPath()), "UTF-8"));
            JSONArray radars = db.getJSONArray("radars");
            for (int i = radars.length() - 1; i >= 0; i--) {
                JSONObject radar = radars.getJSONObject(i);
                if (id.equals(radar.getDouble("latitude") + "," + radar.getDouble("longitude"))) radars.remove(i);
            }
            try (FileOutputStream out = openFileOutput(file, MODE_PRIVATE)) {
                out.write(db.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            // no saved copy
        }
    }

    public void setLastLocation(Location location) {
        lastLocation = location;
    }

    // --- issue 8: members the main map's overlays call (SubmitHelperFragment, VoteFragment) ---
    // Time of the user's last camera report: one report per 2 minutes (SubmitHelperFragment)
    public static long lastUpdateMillis = 0;

    public Location getLastLocation() {
        return lastLocation;
    }

    // The map's hooks (issue 11 completes them): a camera the user reported goes onto the shown
    // map as RadarMapFragment.addRadarToList(camera); a vote marks the camera as
    // RadarMapFragment.setRadarTypeAt(lat, lng, status, type). With no map shown, nothing is kept.
    public void forwardMapEvent(CameraPoint camera) {
    }

    public void showRouteOnMap(double lat, double lng, int status, int type) {
    }

    // --- issue 12: settings, speed-limit tables, tutorial and consent (SettingsFragment and
    // FirstLaunchFragment call these) ---
    private static final int REQUEST_CONSENT = 2501;
    private String countryCode;
    private AdConfig serverResponse;
    private String clusterResponse;
    private String serverIp;
    private String serverPort;
    // The camera database of the country in use (loadDatabase)
    private RadarRepository radarRepository;

    // The first launch shows the tutorial; a restart in a new language (settings) comes back to
    // settings, with the server response it had
    private void showStartScreens() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        countryCode = prefs.getString(getString(R.string.pref_country), null);
        serverResponse = getIntent().getParcelableExtra("srvsrvrps");
        if (getIntent().getBooleanExtra("language", false))
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_setting));
        else if (!prefs.getBoolean("previousStarted2", false))
            showFragmentOverlay(new FirstLaunchFragment());
    }

    // Shows a fragment over the current screen (it removes itself)
    public void showFragmentOverlay(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment).commitAllowingStateLoss();
    }

    // The ads consent screen (GDPRAlert); the tutorial's last step asks for it
    public void showConsentDialog(boolean fromTutorial) {
        startActivityForResult(new Intent(this, GDPRAlert.class), REQUEST_CONSENT);
    }

    // GDPRAlert's result: -1 accepted, 1 buy premium instead
    private void onConsentResult(int resultCode) {
        if (resultCode == RESULT_OK)
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("gdpr", true).apply();
        // resultCode 1: the premium purchase (issue 13) starts here; nothing until it comes
    }

    public boolean isPlayServicesAvailable(boolean showError) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS && showError && api.isUserResolvableError(status))
            api.getErrorDialog(this, status, 0).show();
        return status == ConnectionResult.SUCCESS;
    }

    // No ad network in the app: nothing to show
    public void maybeShowAd() {
    }

    public void logout() {
        AccountSession.getInstance(this).signOut();
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setServerResponse(AdConfig serverResponse) {
        this.serverResponse = serverResponse;
    }

    // The drawer's items that depend on the signed-in account (they come with the review screens,
    // issue 7): nothing to refresh yet
    public void updateCategories(boolean refresh) {
    }

    // Reloads the camera database of the country in use; with download, a newer one on the server
    // is fetched first
    public void loadDatabase(int dbVersion, boolean download) {
        radarRepository = new RadarRepository(this);
        if (!download) {
            radarRepository.load(countryCode, dbVersion, false);
            return;
        }
        new DbDownloader(this).download(countryCode, false, (fresh, failed, config) -> {
            if (!failed && config != null) serverResponse = config;
            radarRepository.load(countryCode, PreferenceManager.getDefaultSharedPreferences(this).getInt("dbversion" + countryCode, 0), fresh);
        });
    }

    public void setClusterResponse(String clusterResponse) {
        this.clusterResponse = clusterResponse;
    }

    public void setServer(String ip, String port) {
        serverIp = ip;
        serverPort = port;
    }

    // ---- issue 6: car finder (FenlaTorFragment) and parking disclaimer (DisclaimerAlert) ----
    // Set when opened from the background-location prompt; FenlaTorFragment shows its dialog and clears it.
    public boolean fenlaTorRequested;
    private static final int DISCLAIMER_REQUEST = 1906;

    // True when fine location is granted; otherwise asks for it, the result coming under requestCode.
    public boolean checkPermission(int requestCode) {
        if (RadarHelper.hasLocationPermission(this, false)) return true;
        RadarHelper.requestLocationPermissions(this, requestCode);
        return false;
    }

    public void showDisclaimer() {
        startActivityForResult(new Intent(this, DisclaimerAlert.class), DISCLAIMER_REQUEST);
    }

    // Permissions asked for the car finder: background location (669), location (1) and activity recognition (910).
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (!(screen instanceof FenlaTorFragment)) return;
        if (requestCode == 669) ((FenlaTorFragment) screen).showBackgroundPermissionResult();
        else if ((requestCode == 1 || requestCode == 910) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            ((FenlaTorFragment) screen).restoreCheckedBox();
    }
}
