package com.quatedor.radar.speedcam;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.FirebaseApp;
import com.quatedor.radar.speedcam.mapbox.R;
import com.mapbox.mapboxsdk.Mapbox;

import app.radar.NotificationChannels;
import app.radar.vote.LocaleHelper;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reports and analytics (their libraries' init provider is not merged into the manifest)
        FirebaseApp.initializeApp(this);
        // Enabled before any view inflates, so vector resources load on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        LocaleHelper.applySavedLanguage(this);
        // Mapbox must be initialised with the token before any map view is created.
        Mapbox.getInstance(getApplicationContext(), getString(R.string.mapbox_access_token));
        // The channels the app's notifications are posted on (push messages' too)
        new NotificationChannels(this).createAll();
    }
}
