/*
 * Checks how the service handles GPS fixes under Robolectric. Each fix is simulated through the
 * shadow LocationManager and reaches the test dispatch as an f1 message. For some bookings it also
 * becomes a row in the Tracking table of driver.db. Sign-in stores three bookings whose statuses
 * decide which ids ride along with each fix. The tests also cover the drop-off GPS report mail,
 * the saved last latitude, the isInChina preference and a denied location permission.
 */
package com.mivitra.taxidriver.client.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.mivitra.taxidriver.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import unnamed.Booking;
import unnamed.BookingStore;
import unnamed.SharedPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class QUPServiceLocationTest {
    /**
     * This is an accurate starting fix; the tests add 0.001 degree of latitude to move it about
     * 111 m north.
     */
    private static final double LAT = 53.5461, LNG = -113.4938;
    private AppHost host;
    private QUPService qup;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start();
        prefs = SharedPreferencesHelper.getSharedPreferences(host.app);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void signInWithBookings() throws Exception {
        qup = host.signIn("tappcar", "+17805550100", "driver123");
        // Each entry is an id and a status split at the colon: "B2:1" gives bookId "B2" and status
        // 1.
        for (String b : new String[]{"B1:3", "B2:1", "B3:2"}) {
            BookingStore.getInstance(host.app).addBook(Booking.get(new JSONObject().put("bookId", b.substring(0, 2))
                    .put("status", Integer.parseInt(b.substring(3)))
                    .put("request", new JSONObject().put("pickup", new JSONObject().put("address", "Rogers Place")))));
        }
    }

    private void fix(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        // Advancing the main looper by 2 s before stamping spaces successive fixes 2 s apart in
        // elapsed time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        host.idle();
    }

    private List<Object> f1(int count) throws Exception {
        // The wait result is ignored; callers assert on the returned list's size or contents.
        host.waitFor(() -> host.dispatch.received("f1").size() >= count, 15000);
        return host.dispatch.received("f1");
    }

    private long trackPoints(String bookId) {
        SQLiteDatabase db = host.app.openOrCreateDatabase("driver.db", 0, null);
        long count = DatabaseUtils.queryNumEntries(db, "Tracking", "bookId = ?", new String[]{bookId});
        db.close();
        return count;
    }

    @Test
    public void fixReachesDispatchAndTripTrack() throws Exception {
        signInWithBookings();
        fix(LAT, LNG, 10);
        // The f1 carries latitude, longitude and the ids of B1 (status 3) and B3 (status 2),
        // leaving out B2 (status 1), and B1 gets one track point.
        assertEquals("[53.5461,-113.4938,\"B1\",\"B3\"]", f1(1).get(0).toString());
        assertEquals(1L, trackPoints("B1"));

        // After pickup, a fix 111 m away adds a second point to B1's track.
        qup.onPickUp("B1");
        fix(LAT + 0.001, LNG, 10);
        assertEquals(2L, trackPoints("B1"));
        // With the server preference on this example host, drop-off starts a SENDTO mail listing
        // the booking, its pickup address and times, and the track's last point with its age.
        prefs.edit().putString("server", "https://dispatch.server.example:443").commit();
        qup.onDropOff("08:00", "08:20", null, "done", "B1");
        Intent mail = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:gps_report@reports.example", mail.getDataString());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Book Id: B1\nFrom :Rogers Place, Start: 08:00, End: 08:20"));
        assertTrue(text, text.contains((LAT + 0.001) + "," + LNG + " | Age :"));

        // With the server preference pointing back at the test dispatch, the same drop-off starts
        // no activity.
        prefs.edit().putString("server", host.dispatch.url()).commit();
        qup.onDropOff("08:00", "08:20", null, "done", "B1");
        assertNull(shadowOf(host.app).getNextStartedActivity());

        host.service.destroy();
        host.service = null;
        qup.disconnect();
        // After the service is destroyed and the session disconnected, the latest fix's latitude
        // remains in preferences as a string.
        assertEquals(String.valueOf(LAT + 0.001), prefs.getString("lastKnowLatitude", null));
    }

    @Test
    public void smallMoveInaccurateFixAndChinaFlag() throws Exception {
        signInWithBookings();
        fix(LAT, LNG, 10);
        f1(1);
        // The default of true makes the assertion prove that the first fix wrote false.
        assertFalse(prefs.getBoolean("isInChina", true));
        // 11 m: no f1 and no track point; then 111 m but 60 m accuracy: f1, no track point.
        fix(LAT + 0.0001, LNG, 10);
        fix(LAT + 0.001, LNG, 60);
        List<Object> sent = f1(2);
        assertEquals(2, sent.size());
        assertEquals(LAT + 0.001, ((JSONArray) sent.get(1)).getDouble(0), 1e-9);
        assertEquals(1L, trackPoints("B1"));
        // A jump to Beijing counts after three accurate fixes.
        for (int i = 0; i < 3; i++) {
            // Runs latitudes 39.9042, 39.9052 and 39.9062.
            fix(39.9042 + i * 0.001, 116.4074, 10);
        }
        assertTrue(prefs.getBoolean("isInChina", false));
        // The third f1 overall carries 39.9062, the last Beijing fix, so the first two Beijing
        // fixes sent none.
        assertEquals(39.9062, ((JSONArray) f1(3).get(2)).getDouble(0), 1e-9);
    }

    @Test
    public void withoutPermissionNothingIsSent() throws Exception {
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signInWithBookings();
        fix(LAT, LNG, 10);
        // The condition is always false, so this only lets 1 s pass for any send to arrive.
        host.waitFor(() -> false, 1000);
        assertNull(qup.getCurrentLocation());
        assertTrue(host.dispatch.received("f1").isEmpty());
    }
}
