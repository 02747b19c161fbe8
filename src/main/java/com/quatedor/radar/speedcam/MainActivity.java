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
import android.view.WindowManager;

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
import com.quatedor.radar.speedcam.Directions.SearchActivity;
import com.quatedor.radar.speedcam.Widget.BgService;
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
import app.mapmarker.RadarMapFragment;
import app.radar.ParcelableLatLng;
import app.radar.Route;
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
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, RadarMapFragment.CameraStateListener {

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
        // the map is the first screen once a country is chosen
        if (savedInstanceState == null && countryCode != null && !countryCode.equals("0") && !getIntent().getBooleanExtra("language", false))
            showFirstMap();
        // the background-location prompt opens the car finder with its dialog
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
        // the map; drive mode on the map; the address search, whose result goes to the map
        if (item.getItemId() == R.id.nav_radarmap) showMap(0, false, false);
        if (item.getItemId() == R.id.nav_drive) {
            if (map() != null) map().onNavigationMenuSelected(R.id.nav_drive);
            else showMap(1, false, false);
        }
        if (item.getItemId() == R.id.nav_search) {
            Intent search = new Intent(this, SearchActivity.class).putExtra("photon", false);
            if (lastLocation != null) search.putExtra("lat", lastLocation.getLatitude()).putExtra("lng", lastLocation.getLongitude());
            startActivityForResult(search, REQUEST_SEARCH);
        }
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

    // --- push messages, rating, invites and install referrer ---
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
        if (requestCode == 5 && resultCode == RESULT_OK) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(getString(R.string.pref_country), data.getStringExtra("countrycode"))
                    .putString("countryname", data.getStringExtra("countryname")).apply();
            // then the map of that country
            countryCode = data.getStringExtra("countrycode");
            serverResponse = data.getParcelableExtra("srvrsps");
            showFirstMap();
        }
        onMapResult(requestCode, resultCode, data);
        if ((requestCode == 1927 || requestCode == 1342812) && resultCode == RESULT_OK) {
            billingManager.handleActivityResult(requestCode, data, this);
        }
        // rated 4 or more stars: the store listing
        if (requestCode == REQUEST_VOTE && resultCode == RESULT_OK) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
        if (requestCode == REQUEST_ACCOUNT && resultCode == RESULT_OK && data != null) onAccountChosen(data);
        if (requestCode == REQUEST_CONSENT) onConsentResult(resultCode);
        // the parking disclaimer's choice; overlay permission asked by the car finder
        if (requestCode == DISCLAIMER_REQUEST) new AnagogHelper(this).saveSettings(resultCode, data);
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if ((requestCode == 200 || requestCode == 201) && screen instanceof FenlaTorFragment) screen.onActivityResult(requestCode, resultCode, data);
    }

    // ---- Premium: billing, the plan pickers' results and the purchase outcome ----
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

    // --- members the review and my-cameras screens (MapFragment, UserMarkersFragment) call ---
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

    // --- members the main map's overlays call (SubmitHelperFragment, VoteFragment) ---
    // Time of the user's last camera report: one report per 2 minutes (SubmitHelperFragment)
    public static long lastUpdateMillis = 0;

    public Location getLastLocation() {
        return lastLocation;
    }

    // The map's hooks: a camera the user reported goes onto the shown map as
    // RadarMapFragment.addRadarToList(camera); a vote marks the camera as
    // RadarMapFragment.setRadarTypeAt(lat, lng, status, type). With no map shown, nothing is kept.
    public void addRadarToMap(CameraPoint camera) {
        if (map() != null) map().addRadarToList(camera);
    }

    public void showVoteOnMap(double lat, double lng, int status, int type) {
        if (map() != null) map().setRadarTypeAt(lat, lng, status, type);
    }

    // --- settings, speed-limit tables, tutorial and consent (SettingsFragment and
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
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
    }

    // The ads consent screen (GDPRAlert); the tutorial's last step asks for it
    public void showConsentDialog(boolean fromTutorial) {
        startActivityForResult(new Intent(this, GDPRAlert.class), REQUEST_CONSENT);
    }

    // GDPRAlert's result: RESULT_OK accepted, RESULT_FIRST_USER buy premium instead
    private void onConsentResult(int resultCode) {
        if (resultCode == RESULT_OK)
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("gdpr", true).apply();
        // buy: the premium purchase opens, as the trip-limit dialog's "subscribe"
        else if (resultCode == RESULT_FIRST_USER) openSubscriptions();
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

    // Called when the country changes for a signed-in account: the drawer's items are the same for
    // every account, so there is nothing to refresh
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
            // a map on screen shows the new country's cameras
            if (map() != null) {
                map().changeCountry(countryCode, serverResponse);
                map().refreshCountryRadars(true, PreferenceManager.getDefaultSharedPreferences(this).getInt("dbversion" + countryCode, 0));
            }
        });
    }

    public void setClusterResponse(String clusterResponse) {
        this.clusterResponse = clusterResponse;
    }

    public void setServer(String ip, String port) {
        serverIp = ip;
        serverPort = port;
    }

    // ---- car finder (FenlaTorFragment) and parking disclaimer (DisclaimerAlert) ----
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
        // location allowed on the map's request: it centres on the next fix
        if (screen instanceof RadarMapFragment && (requestCode == 1 || requestCode == 11) && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) ((RadarMapFragment) screen).recenterOnLocation(null);
        if (!(screen instanceof FenlaTorFragment)) return;
        if (requestCode == 669) ((FenlaTorFragment) screen).showBackgroundPermissionResult();
        else if ((requestCode == 1 || requestCode == 910) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            ((FenlaTorFragment) screen).restoreCheckedBox();
    }

    // ---- the main map (RadarMapFragment), the first screen once a country is chosen, and
    // the calls it makes ----
    private static final int REQUEST_SEARCH = 1233;
    // The map's last camera and route: a new map screen comes back as the last one was left
    private CameraSnapshot cameraSnapshot;
    private Route route;
    private boolean nightMode, locationDenied, onlyNewNotified;

    // The first map, with what a notification asks: the parked car, a camera (lat, lng), the new
    // cameras of the database
    private void showFirstMap() {
        Intent intent = getIntent();
        if (intent.hasExtra("lat"))
            cameraSnapshot = new CameraSnapshot(new ParcelableLatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0)), 15, 0, 0);
        onlyNewNotified = intent.getBooleanExtra("nwradarsindb2", false);
        showMap(0, intent.getBooleanExtra("movetocar", false), false);
    }

    // The map needs the country's server configuration: fetched first when not known (the
    // default one when out of reach); a screen chosen meanwhile stays. Drive mode or navigation
    // goes on as it was.
    private void showMap(int trackMode, boolean moveToCar, boolean searchMode) {
        if (serverResponse == null) {
            new DbDownloader(this).download(countryCode, false, (fresh, failed, config) -> {
                serverResponse = config;
                if (getSupportFragmentManager().findFragmentById(R.id.main_container) == null && !getSupportFragmentManager().isStateSaved())
                    showMap(trackMode, moveToCar, searchMode);
            });
            return;
        }
        // the style follows the settings
        if (cameraSnapshot != null) cameraSnapshot.setTitle(null);
        showScreen(RadarMapFragment.newInstance(cameraSnapshot, searchMode, trackMode != 0 ? trackMode : navMode, route, moveToCar,
                serverResponse, onlyNewNotified), navigationView.getMenu().findItem(R.id.nav_radarmap));
        // only the new cameras of the database: they are flagged when it is read afresh
        if (onlyNewNotified) {
            getSupportFragmentManager().executePendingTransactions();
            map().refreshCountryRadars(true, PreferenceManager.getDefaultSharedPreferences(this).getInt("dbversion" + countryCode, 0));
        }
    }

    private RadarMapFragment map() {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.main_container);
        return screen instanceof RadarMapFragment ? (RadarMapFragment) screen : null;
    }

    // The results for the map: the search (a place, "more results" = premium, 333 = home changed);
    // location turned on (106 location button, 104 route, 102 drive mode, then the volume check);
    // overlay (197) or app settings (199) for the detector while driving
    private void onMapResult(int requestCode, int resultCode, Intent data) {
        boolean found = requestCode == REQUEST_SEARCH && resultCode == RESULT_OK && data != null && data.getBooleanExtra("search", false);
        if (requestCode == REQUEST_SEARCH && resultCode == 1234) openSubscriptions();
        if (found && map() == null) {
            cameraSnapshot = new CameraSnapshot(new ParcelableLatLng(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0)), 15, 0, 0);
            showMap(0, false, true);
        } else if (map() != null && (requestCode == REQUEST_SEARCH && resultCode == 333 || found && data.getBooleanExtra("home", false))) {
            map().updateHomeMarker(false);
        }
        if (found && map() != null)
            map().selectSearchResult(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0), data.getStringExtra("name"), data.getBooleanExtra("home", false));
        if ((requestCode == 104 || requestCode == 106) && resultCode == RESULT_OK && map() != null) map().recenterOnLocation(lastLocation);
        if (requestCode == 102 && resultCode == RESULT_OK && new RadarHelper(this).isVolumeLow())
            startActivityForResult(new Intent(this, com.quatedor.radar.speedcam.AppUtils.VolumeAlert.class), 199);
        if ((requestCode == 197 || requestCode == 199) && navMode != 0) BgService.startWidget(this, true, route, null);
    }

    // The back key closes the map's navigation, route or bearing editor first
    @Override
    public void onBackPressed() {
        if (map() == null || map().handleBackPressed()) super.onBackPressed();
    }

    @Override
    public void onCameraStateChanged(CameraSnapshot snapshot) {
        cameraSnapshot = snapshot;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public boolean checkLocationPermission(int requestCode) {
        return checkPermission(requestCode);
    }

    public void setLocationDeniedFlag(boolean locationDenied) {
        this.locationDenied = locationDenied;
    }

    public boolean isLocationDenied() {
        return locationDenied;
    }

    public void maybeShowBannerAd() {
        maybeShowAd();
    }

    public void onLocationUpdated(Location location) {
        setLastLocation(location);
    }

    // While driving the screen stays on
    public void onDriveStarted() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onDriveStopped() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void setOnlyNewNotified(boolean onlyNewNotified) {
        this.onlyNewNotified = onlyNewNotified;
    }

    public void setRoute(Route route, double latitude, double longitude) {
        this.route = route;
    }

    public void onRouteReady(Route route) {
        this.route = route;
    }

    // The server refused a vote
    public void handleServerError(int error) {
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE).setTitleText(R.string.error).show();
    }

    // Level 1, a signed-in user, may open Street View at a camera
    public int getUserLevel() {
        return AccountSession.getInstance(this).getEmail() != null ? 1 : 0;
    }
}
