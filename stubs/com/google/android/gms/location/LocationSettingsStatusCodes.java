/*
 * Stand-in for Play services' LocationSettingsStatusCodes (README): play-services-location needs
 * the Play services app, which is not on this device.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {

    /** The device has no provider that could satisfy the request; no dialog can fix it. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
