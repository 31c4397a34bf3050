/*
 * Launches the app once under Robolectric and prints what the first screen shows, making no
 * assertions. The phone's state is faked first and AsyncTask work is held on a paused executor.
 * The launcher activity is then taken through its whole start. Only after that are the held tasks
 * run and the main looper idled, so their results reach the views before they are printed.
 */
package com.galmelia.ninjacompass;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start: Robolectric plays the phone, with location granted, the last GPS fix at -Dlat, -Dlon
 * and GPS off when -Dgps=off. It launches the launcher activity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "0")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lon", "0")));
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Any gps value but "off", including none, leaves GPS on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, !"off".equals(System.getProperty("gps")));
        PausedExecutorService tasks = new PausedExecutorService();
        // Set before launch, so tasks started during setup wait here until runAll.
        ShadowPausedAsyncTask.overrideExecutor(tasks);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException unless the launcher activity is a More, which the
        // printed fields need.
        Class<? extends More> start = Class.forName(launch.getComponent().getClassName()).asSubclass(More.class);
        More more = Robolectric.buildActivity(start, launch).setup().get();
        tasks.runAll();
        // Tasks first, then idle: idling applies what the finished tasks posted back to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + more.getSupportActionBar().getTitle());
        print("coordinates", more.coordinates);
        print("elevation", more.elevation);
    }

    private static void print(String name, TextView view) {
        System.out.println(name + (view.isShown() ? " (shown): " : " (hidden): ") + view.getText());
    }
}
