/*
 * Checks the More activity under Robolectric against a local HTTP server whose address goes into
 * the elevation.url system property. setUp starts that server on a free port, routes AsyncTask
 * work into a paused executor and grants location permission. Tests set the volatile status and
 * body fields to shape the next answer, and read requests and query to see what was asked. launch
 * plants a last-known GPS fix, builds the activity and calls settle, so the lookups have finished
 * before any assertion reads the views.
 */
package com.galmelia.ninjacompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    private static final String TAP = "Location is off: tap to turn it on";

    /**
     * Nothing queued here runs until settle or runAll, so tests can look at the screen before a
     * lookup finishes.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * Counts every request the server receives, whatever status it is answered with.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads status and body and writes query while
     * the test thread uses them.
     */
    private volatile int status = 200;
    private volatile String body = "{\"results\":[{\"elevation\":12.9}],\"status\":\"OK\"}";
    private volatile String query;
    private String url;
    private LocationManager lm;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, read back below for url; backlog 0 leaves the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            requests.incrementAndGet();
            query = x.getRequestURI().getQuery();
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(status, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/elevation";
        System.setProperty("elevation.url", url);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.ACCESS_FINE_LOCATION,
                permission.ACCESS_COARSE_LOCATION);
        lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Idle, tasks, idle: the first idle delivers posted callbacks such as a simulated fix, which
     * can queue a lookup; runAll runs it; the second idle applies what it posts back.
     */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With null no last fix is set, so the activity starts without a position.
     */
    private More launch(Location last) {
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        More more = Robolectric.buildActivity(More.class).setup().get();
        settle();
        return more;
    }

    /**
     * The fourth and fifth lines of the coordinates text are the degrees-minutes-seconds forms,
     * e.g. "41° 23' 24'' N"; a text of fewer than five lines, such as the location-off message,
     * throws.
     */
    private static String dms(More more) {
        String[] lines = more.coordinates.getText().toString().split("\n");
        return lines[3] + " | " + lines[4];
    }

    @Test
    public void opensScreenWithTitleUpAndAd() {
        More more = launch(fix(1, 1));
        ActionBar bar = more.getSupportActionBar();
        assertEquals("More", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(0, bar.getElevation(), 0);
        // The AdView here keeps its request as its tag, so an AdRequest tag shows loadAd was
        // called.
        assertTrue(more.findViewById(R.id.adView).getTag() instanceof AdRequest);
    }

    @Test
    public void withoutGrantAsksOnceThenOnTapAndShowsNoPosition() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission.ACCESS_FINE_LOCATION,
                permission.ACCESS_COARSE_LOCATION);
        ActivityController<More> controller = Robolectric.buildActivity(More.class).setup();
        More more = controller.get();
        // Robolectric records the permission dialog as an activity started for result; the
        // activity uses code 10 and asks for both permissions.
        ShadowActivity.IntentForResult ask = shadowOf(more).getNextStartedActivityForResult();
        assertEquals(10, ask.requestCode);
        assertEquals(2, shadowOf(more).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(TAP, more.coordinates.getText().toString());
        assertEquals(0, requests.get());
        // Pause and resume around the result, as when the dialog covers the screen; a denial must
        // not bring a second prompt on resume.
        controller.pause();
        shadowOf(more).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra(
                PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        controller.resume();
        assertNull(shadowOf(more).getNextStartedActivityForResult());
        more.coordinates.performClick();
        assertEquals(10, shadowOf(more).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void showsLastKnownFix() {
        More more = launch(fix(41.39, 2.17));
        // 41.39 is 41° and 0.39×60 = 23.4', so 23' and 0.4×60 = 24''; 2.17 gives 2° 10.2', so 10'
        // 12''. A blank line parts the decimal and DMS forms.
        assertEquals("41.39 Lat\n2.17 Lon\n\n41° 23' 24'' N\n2° 10' 12'' E", more.coordinates.getText().toString());
        assertEquals(View.GONE, more.pBarCor.getVisibility());
    }

    @Test
    public void hemispheresInDegreesMinutesSeconds() {
        // Negative values give S and W with the absolute value converted, 33.5 giving 33° 30' 0'';
        // zero counts as N and E.
        assertEquals("33° 30' 0'' S | 70° 15' 0'' W", dms(launch(fix(-33.5, -70.25))));
        assertEquals("0° 0' 0'' N | 0° 0' 0'' E", dms(launch(fix(0, 0))));
    }

    @Test
    public void withoutLastFixShowsFirstDeliveredFixOnly() {
        More more = launch(null);
        assertEquals(TAP, more.coordinates.getText().toString());
        shadowOf(lm).simulateLocation(fix(10.5, 20.5));
        settle();
        assertTrue(more.coordinates.getText().toString().startsWith("10.5 Lat\n20.5 Lon"));
        // Two seconds pass and a new fix arrives, yet the text keeps the first fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(lm).simulateLocation(fix(30, 40));
        settle();
        assertTrue(more.coordinates.getText().toString().startsWith("10.5 Lat\n20.5 Lon"));
    }

    @Test
    public void showsElevationCutToWholeMetres() {
        More more = launch(fix(41.39, 2.17));
        // The lookup sends the fix's lat,lng as the first query parameter, with more after it.
        assertTrue(query.startsWith("locations=41.39,2.17&"));
        // The fraction is dropped toward zero: 12.9 gives 12 and -3.7 gives -3, not -4.
        assertEquals("12 m above sea level", more.elevation.getText().toString());
        assertEquals(View.GONE, more.pBarEl.getVisibility());
        // The handler reads body on each request, so the change affects the next launch's lookup.
        body = "{\"results\":[{\"elevation\":-3.7}],\"status\":\"OK\"}";
        assertEquals("-3 m above sea level", launch(fix(1, 1)).elevation.getText().toString());
    }

    @Test
    public void elevationNotAvailableOnAnyFailure() {
        // Each failure gives n.d.: an empty results list, then HTTP 500, then no server listening
        // at all.
        body = "{\"results\":[],\"status\":\"OK\"}";
        assertEquals("n.d.", launch(fix(1, 1)).elevation.getText().toString());
        status = 500;
        assertEquals("n.d.", launch(fix(1, 1)).elevation.getText().toString());
        server.stop(0);
        assertEquals("n.d.", launch(fix(1, 1)).elevation.getText().toString());
    }

    @Test
    public void gpsOffTapsOpenSettingsAndBackShowsRightState() {
        // GPS is off before setup, so the activity opens on the location-off message with both
        // views shown.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<More> controller = Robolectric.buildActivity(More.class).setup();
        More more = controller.get();
        assertEquals(TAP, more.coordinates.getText().toString());
        assertTrue(more.coordinates.isShown() && more.elevation.isShown());

        // With permission held but GPS off, a tap opens location source settings for result with
        // code 666.
        more.elevation.performClick();
        ShadowActivity.IntentForResult settings = shadowOf(more).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(666, settings.requestCode);

        // Back while GPS is still off: the message stays and the spinner stays hidden.
        shadowOf(more).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, more.coordinates.getVisibility());
        assertEquals(View.GONE, more.pBarCor.getVisibility());

        // The activity is stopped, then GPS is switched on and a fix planted before the result
        // comes back. Both spinners show and both texts turn invisible while the lookups wait for
        // the restart.
        controller.pause().stop();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(5, 6));
        shadowOf(more).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, more.pBarCor.getVisibility());
        assertEquals(View.INVISIBLE, more.coordinates.getVisibility());
        assertEquals(View.VISIBLE, more.pBarEl.getVisibility());
        assertEquals(View.INVISIBLE, more.elevation.getVisibility());

        controller.restart().start().resume();
        settle();
        // 5.0 and 6.0 come from the fix planted before the result; 12 m comes from the server's
        // default body.
        assertTrue(more.coordinates.getText().toString().startsWith("5.0 Lat\n6.0 Lon"));
        assertEquals("12 m above sea level", more.elevation.getText().toString());
    }

    @Test
    public void gpsOffTapWithoutGrantAsksAgain() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        More more = launch(fix(1, 1));
        // Permission is withdrawn after launch, so the tap must ask for it again rather than open
        // settings; the assertNull shows nothing else was started.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission.ACCESS_FINE_LOCATION,
                permission.ACCESS_COARSE_LOCATION);
        more.coordinates.performClick();
        assertEquals(10, shadowOf(more).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(more).getNextStartedActivityForResult());
    }

    @Test
    public void upOtherItemAndBackFinish() {
        More up = launch(fix(1, 1));
        // Home and an unknown item both finish the activity, but only home returns true as
        // handled.
        assertTrue(up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(up.isFinishing());
        More other = launch(fix(1, 1));
        assertFalse(other.onOptionsItemSelected(new RoboMenuItem(12)));
        assertTrue(other.isFinishing());
        More back = launch(fix(1, 1));
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }

    @Test
    public void connectsOncePerStartAndReconnectsAfterSuspension() {
        ActivityController<More> controller = Robolectric.buildActivity(More.class);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1, 1));
        controller.setup();
        settle();
        // One lookup per start: the first setup, a full stop-start cycle and a suspension each add
        // exactly one request.
        assertEquals(1, requests.get());
        controller.pause().stop().restart().start().resume();
        settle();
        assertEquals(2, requests.get());
        More more = controller.get();
        // Disconnect first, since the client here ignores connect() while connected; the third
        // request shows the suspension handler connected again.
        more.mGoogleApiClient.disconnect();
        more.onConnectionSuspended(1);
        settle();
        assertEquals(3, requests.get());
    }

    @Test
    public void getHttpToServerCodes() {
        // Line breaks are dropped as lines are joined: "a\nb\n" gives "ab".
        body = "a\nb\n";
        StringBuffer response = new StringBuffer();
        assertEquals(0, GetHttp.GetHttpToServer(url, response));
        assertEquals("ab", response.toString());
        // 0 means success with the body appended; 2 is for a URL with an unknown scheme; 6 is for
        // an HTTP error status and likewise for a refused connection.
        assertEquals(2, GetHttp.GetHttpToServer("nope://x", new StringBuffer()));
        status = 404;
        assertEquals(6, GetHttp.GetHttpToServer(url, new StringBuffer()));
        server.stop(0);
        assertEquals(6, GetHttp.GetHttpToServer(url, new StringBuffer()));
    }
}
