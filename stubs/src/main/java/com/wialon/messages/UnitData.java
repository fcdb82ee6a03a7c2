/*
 * Stand-in for the tracking platform's client SDK: the data of a unit's message.
 */
package com.wialon.messages;

/**
 * Carries one message position: its fields are set only through the constructor and read through
 * getters, with no setters.
 */
public class UnitData {
    public static class Position {
        private double latitude;
        private double longitude;
        private int altitude;
        private int speed;
        private int course;
        private int satellites;
        private long time;

        public Position(double latitude, double longitude, int altitude, int speed, int course, int satellites, long time) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.speed = speed;
            this.course = course;
            this.satellites = satellites;
            this.time = time;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        /** Metres. */
        public int getAltitude() {
            return altitude;
        }

        /** km/h. */
        public int getSpeed() {
            return speed;
        }

        /** Degrees, 0 is north. */
        public int getCourse() {
            return course;
        }

        public int getSatellites() {
            return satellites;
        }

        /** Seconds (UTC). */
        public long getTime() {
            return time;
        }
    }
}
