/*
 * Stand-in for Play services' Priority (README): play-services-location needs the Play services
 * app, which is not on this device.
 */
package com.google.android.gms.location;

public @interface Priority {
    int PRIORITY_HIGH_ACCURACY = 100;
}
