/*
 * Plain stand-in for the vendor's usage-data (IDD) service (outside code, a device service): it
 * logs what it is given.
 */
package com.sonyericsson.idd.api;

import android.util.Log;

import org.json.JSONObject;

public final class Idd {

    private Idd() { }

    public static void addAppDataJSON(String pkg, String name, int version, JSONObject data) {
        Log.d("Idd", pkg + " " + name + " v" + version + " " + data);
    }
}
