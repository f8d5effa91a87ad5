/*
 * Holds the string names of the two custom permissions for reading and writing alarms.
 */
package com.sonyericsson.organizer;

public final class Manifest {
    public static final class permission {
        public static final String READ_ALARM = "com.sonyericsson.organizer.READ_ALARM";
        public static final String WRITE_ALARM = "com.sonyericsson.organizer.WRITE_ALARM";
    }
}
