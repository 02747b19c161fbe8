package com.quatedor.radar.speedcam;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import app.fenlator.FenlaTorFragment;
import com.quatedor.radar.speedcam.Anagog.AnagogHelper;

import com.quatedor.radar.speedcam.mapbox.R;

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
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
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
        if (item.getItemId() == R.id.nav_fenlator) screen = FenlaTorFragment.newInstance(false);
        drawer.closeDrawers();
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
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // issue 6: the parking disclaimer's choice; overlay permission asked by the car finder
        if (requestCode == DISCLAIMER_REQUEST) new AnagogHelper(this).saveSettings(resultCode, data);
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if ((requestCode == 200 || requestCode == 201) && screen instanceof FenlaTorFragment) screen.onActivityResult(requestCode, resultCode, data);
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
