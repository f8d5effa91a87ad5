/*
 * Runs once when the application process starts. It initializes the UI data model singleton with
 * the application context and default preferences, registers a logging event tracker with the
 * controller singleton, and then loads and upgrades the world clock city list.
 */
package com.sonyericsson.organizer;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.alarm.uidata.UiDataModel;
import com.sonyericsson.organizer.controller.Controller;
import com.sonyericsson.organizer.events.LogEventTracker;
import com.sonyericsson.organizer.worldclock.CityLoader;

/**
 * Clock Application class to handle tasks that start once.
 */
public class ClockApplication extends Application {

    @TargetApi(24)
    private static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context appContext = getApplicationContext();
        SharedPreferences preferences = getDefaultSharedPreferences(appContext);
        // Application.onCreate runs before any activity is created, so the model is initialized
        // before any screen reads it.
        UiDataModel.getUiDataModel().init(appContext, preferences);
        Controller.getController().addEventTracker(new LogEventTracker(appContext));
        CityLoader.loadCities(appContext);
        CityLoader.upgradeCities(appContext);
    }
}
