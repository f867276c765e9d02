/*
 * Holds only latitude and longitude; accuracy and direction are dropped, though the SDK's class
 * keeps them.
 */
package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's location marker data (the map renderer can't be had). */
public class MyLocationData {

    public final double latitude;
    public final double longitude;

    private MyLocationData(Builder builder) {
        latitude = builder.latitude;
        longitude = builder.longitude;
    }

    public static class Builder {
        private double latitude;
        private double longitude;

        public Builder accuracy(float accuracy) {
            return this;
        }

        public Builder direction(float direction) {
            return this;
        }

        public Builder latitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public MyLocationData build() {
            return new MyLocationData(this);
        }
    }
}
