package com.quatedor.radar.speedcam;

import android.content.Intent;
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

import cn.pedant.SweetAlert.SweetAlertDialog;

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
        billingManager.initBilling(this, getIntent(), false, true, false, null);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The screen of each item of R.menu.drawer
        Fragment screen = null;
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
        if ((requestCode == 1927 || requestCode == 1342812) && resultCode == RESULT_OK) {
            billingManager.handleActivityResult(requestCode, data, this);
        }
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
}
