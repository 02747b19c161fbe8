/*
 * Stand-in for mapbox-android-core's LocationEngineRequest (see LocationEngine): how often fixes
 * are wanted; priority 0 (high accuracy) asks for the GPS as well.
 */
package com.mapbox.android.core.location;

public final class LocationEngineRequest {

    final long interval;
    final int priority;

    private LocationEngineRequest(Builder builder) {
        interval = builder.interval;
        priority = builder.priority;
    }

    public static final class Builder {
        private final long interval;
        private int priority;

        public Builder(long interval) {
            this.interval = interval;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        /** The platform LocationManager takes no fastest interval: the fixes come at the interval. */
        public Builder setFastestInterval(long interval) {
            return this;
        }

        public LocationEngineRequest build() {
            return new LocationEngineRequest(this);
        }
    }
}
