package com.bravimex.radar.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The app's start here, with Robolectric as its host: builds RadarActivity from the manifest,
 * runs the main looper for -Dseconds of app time, prints the screen once a second, and closes it
 * as a host would. -Dstudio.proxy=127.0.0.1:PORT points http at the studio server stand-in;
 * -Dtracker=LAT,LON then checks "Enable tracker", grants the location permission, gives that
 * network fix, and at the end opens the ghost tracker map. Not run by mvn test (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class RadarLauncher {

    @Test
    public void run() {
        String proxy = System.getProperty("studio.proxy");
        if (proxy != null) {
            System.setProperty("http.proxyHost", proxy.split(":")[0]);
            System.setProperty("http.proxyPort", proxy.split(":")[1]);
        }
        ActivityController<RadarActivity> controller = Robolectric.buildActivity(RadarActivity.class).setup();
        RadarActivity radar = controller.get();
        String tracker = System.getProperty("tracker");
        if (tracker != null) {
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(Double.parseDouble(tracker.split(",")[0]));
            fix.setLongitude(Double.parseDouble(tracker.split(",")[1]));
            shadowOf((LocationManager) radar.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
            radar.findViewById(R.id.cb_enable_tracker).performClick();
            shadowOf(radar.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            radar.onRequestPermissionsResult(RadarActivity.PERMISSION_REQUEST_LOCATION,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        for (int second = 1; second <= Integer.getInteger("seconds", 60); second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            System.out.printf("%4ds | %-10s | %8s %8s | %-40s | recent: %s%n", second, text(radar, R.id.tvRadarWords),
                    text(radar, R.id.tvReadoutLeft), text(radar, R.id.tvReadoutRight), text(radar, R.id.tvReadoutBottom),
                    text(radar, R.id.side_menu_recent_communications_listing).replace("\n", ", "));
        }
        if (tracker != null) {
            radar.findViewById(R.id.btn_ghost_tracker).performClick();
            ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class,
                    shadowOf(radar).getNextStartedActivity()).setup();
            for (int wait = 0; wait < 30 && text(map.get(), R.id.tvMapWords).isEmpty(); wait++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    break;
                }
            }
            System.out.println("Ghost tracker map:\n" + text(map.get(), R.id.tvMapWords));
            map.pause().stop().destroy();
        }
        controller.pause().stop().destroy();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
