/*
 * Stand-in for Play services' LocationCallback (README): play-services-location needs the Play
 * services app, which is not on this device. FusedLocationProviderClient calls it with each fix.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
