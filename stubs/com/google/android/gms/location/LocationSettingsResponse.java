/*
 * Stand-in for Play services' LocationSettingsResponse (README): play-services-location needs the
 * Play services app, which is not on this device. SettingsClient's success result.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
