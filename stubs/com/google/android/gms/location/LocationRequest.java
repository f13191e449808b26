// Stand-in for Google Play services' location request (play-services-location): the settings a caller
// asks the fused client for.
package com.google.android.gms.location;

public class LocationRequest {

    private final int priority;
    private final long intervalMillis;
    private final long minUpdateIntervalMillis;
    private final long maxUpdateDelayMillis;
    private final boolean waitForAccurateLocation;

    LocationRequest(Builder builder) {
        priority = builder.priority;
        intervalMillis = builder.intervalMillis;
        minUpdateIntervalMillis = builder.minUpdateIntervalMillis;
        maxUpdateDelayMillis = builder.maxUpdateDelayMillis;
        waitForAccurateLocation = builder.waitForAccurateLocation;
    }

    public int getPriority() {
        return priority;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private long minUpdateIntervalMillis;
        private long maxUpdateDelayMillis;
        private boolean waitForAccurateLocation;

        /**
         * Accepts any priority and interval unchecked, while the Play services builder throws
         * IllegalArgumentException for an unknown priority or a negative interval.
         */
        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
            this.minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
            this.waitForAccurateLocation = waitForAccurateLocation;
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long maxUpdateDelayMillis) {
            this.maxUpdateDelayMillis = maxUpdateDelayMillis;
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
