/*
 * Checks how the signed-in service handles events that the dispatch server pushes: what it posts
 * on its bus, what it keeps in BookingStore, which notifications it shows and which packet ids it
 * acks. setUp signs a driver in, registers a bus subscriber that records every posted event, and
 * stores booking B1 with status 3 for the tests to change. The helpers run the main looper until
 * the expected event, notification, ack or started request screen appears, so each assertion
 * tolerates the delay between a push and its handling.
 */
package com.mivitra.taxidriver.client.core.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.TextView;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.AppHost;
import com.mivitra.taxidriver.client.feature.receipt.InputCCActivity;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class DispatchEventsTest {

    /**
     * A copy-on-write list, so the streams in the helpers see a stable snapshot while events are
     * added or removed.
     */
    private final CopyOnWriteArrayList<Object> events = new CopyOnWriteArrayList<>();
    private AppHost host;
    private BookingStore store;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start();
        // The handler takes Object, so it receives every event posted on the service's bus after
        // this registration.
        host.signIn("tappcar", "+17805550100", "driver123").eventBus.register(new Object() {
            @Subscribe public void on(Object e) { events.add(e); }
        });
        store = BookingStore.getInstance(host.app);
        // Status 3 is the starting point that cancelResultByCode, editsAreStored and
        // tripChangesNotified change.
        store.addBook(Booking.get(new JSONObject("{bookId:B1,status:3}")));
        nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void push(String event, String payload) throws Exception {
        host.dispatch.push(event, new JSONObject(payload));
    }

    private <T> T event(Class<T> type) throws Exception {
        // If nothing of the type arrives within fifteen seconds, e stays null and type.cast
        // returns null, so the caller fails on its own check. Removing the match means a second
        // call for the same type waits for the next such event, as cancelResultByCode and the
        // payment test need.
        host.waitFor(() -> events.stream().anyMatch(type::isInstance), 15000);
        Object e = events.stream().filter(type::isInstance).findFirst().orElse(null);
        events.remove(e);
        return type.cast(e);
    }

    private void notified(String text, int tapType) throws Exception {
        Notification[] n = new Notification[1];
        // Keeps the first notification whose text starts with the given text; a lambda cannot
        // assign a local, hence the one-element array. Allows only three seconds.
        assertTrue(text, host.waitFor(() -> (n[0] = shadowOf(nm).getAllNotifications().stream().filter(x ->
                shadowOf(x).getContentText().toString().startsWith(text)).findFirst().orElse(null)) != null, 3000));
        Intent tap = shadowOf(n[0].contentIntent).getSavedIntent();
        assertTrue(tap.getComponent().getClassName().endsWith("QUpMainActivity"));
        // The tap must open the main screen with the expected NotificationEvent type, e.g. 1 for a
        // cancel, 4 for a wrong passenger, 9 for a completion, 2 for an inbox message.
        assertEquals(tapType, ((NotificationEvent) tap.getSerializableExtra("event")).getType());
    }

    private void acked(String... ids) throws Exception {
        // Waits for at least as many acks as ids, then needs exactly these ids in this order, so a
        // caller lists every acked push of its test.
        host.waitFor(() -> host.dispatch.received("ack").size() >= ids.length, 15000);
        assertArrayEquals(ids, host.dispatch.received("ack").toArray());
    }

    private String offered() throws Exception {
        // Peeks without taking the intent, so nextActivity can still build that screen; the
        // offered booking travels under the extra "rq".
        host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 15000);
        return ((Booking) shadowOf(host.app).peekNextStartedActivity().getSerializableExtra("rq")).getBookId();
    }

    @Test
    public void offerWaitsWhileRequestScreenShows() throws Exception {
        push("rqJob", "{bookId:R1,request:{pickup:{address:Airport}}}");
        assertEquals("R1", offered());
        RequestActivity screen = (RequestActivity) host.nextActivity();
        assertEquals("Pickup: Airport", ((TextView) screen.findViewById(R.id.tvPickup)).getText().toString());
        assertTrue(store.hasBook("R1"));
        push("rqJob", "{bookId:R2}");
        // A condition that never holds just runs the looper for one second, giving R2 time to open
        // a screen if it were going to.
        host.waitFor(() -> false, 1000);
        // No second request screen may start while the first is shown; leaving it with back must
        // let R2 through.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        screen.onBackPressed();
        assertEquals("R2", offered());
    }

    @Test
    public void assignedJobRemindedUntilCanceled() throws Exception {
        push("assignedJob", "{id:a1,info:{bookId:R4,request:{pickUpTime:'2030-06-01T08:00:00.000Z'}}}");
        assertNotNull(event(TripEvent.class));
        assertEquals("R4", offered());
        assertEquals("R4", ((JSONObject) host.dispatch.awaitReceived("rqJob", 15000)).getString("bookId"));
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Fires the first scheduled alarm by hand; it must produce R4's pickup reminder.
        shadowOf(alarms).getScheduledAlarms().get(0).operation.send();
        notified("Reminder: booking #R4 picks up at ", 1);
        push("cancel", "{id:c1,info:{bookId:R4}}");
        notified("Booking #R4 was canceled.", 1);
        assertFalse(store.hasBook("R4"));
        // Cancelling the booking must clear its reminder alarm too.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        acked("a1", "c1");
    }

    @Test
    public void cancelResultByCode() throws Exception {
        push("cancelResult", "{returnCode:1,bookId:B1}");
        assertEquals(1, event(CancelEvent.class).getCode());
        // returnCode 1 keeps B1 with status 0; returnCode 2 with onShift false must also post an
        // Operation with status "2" and remove the booking.
        assertEquals(0, store.getBooking("B1").getStatus());
        push("cancelResult", "{returnCode:2,bookId:B1,onShift:false}");
        assertEquals("2", event(Operation.class).getStatus());
        assertEquals(2, event(CancelEvent.class).getCode());
        assertFalse(store.hasBook("B1"));
    }

    @Test
    public void editsAreStored() throws Exception {
        push("editBooking", "{id:e1,info:{bookId:B1,dt:{request:{vehicleTypeRequest:Van}}}}");
        assertEquals(4, event(BookingEvent.class).getType());
        notified("Booking #B1 was changed by the dispatcher.", 1);
        assertEquals("Van", store.getBooking("B1").getVehicleType());
        push("editNoteBooking", "{bookId:B1,note:gate}");
        // A note edit arrives as a TripEvent with isContinue 4, not as a BookingEvent.
        assertEquals(4, event(TripEvent.class).getIsContinue());
        assertEquals("gate", store.getBooking("B1").getNote());
        push("rating", "{like:true,stars:4}");
        host.waitFor(() -> false, 1000);
        // The rating lands in the Receipt table of driver.db; like true is stored as 1, so the row
        // reads "1|4".
        assertEquals("1|4", DatabaseUtils.stringForQuery(host.app.openOrCreateDatabase("driver.db", 0, null),
                "SELECT isLike||'|'||stars FROM Receipt", null));
        // Only e1 is acked: the note and rating pushes carry no id.
        acked("e1");
    }

    @Test
    public void destinationUpdatesSayWho() throws Exception {
        push("updateDestinationMD", "{bookId:B1,destination:{address:Zoo}}");
        assertEquals("Zoo", event(BookingEvent.class).getDestination().getAddress());
        notified("The dispatcher changed the destination.", 1);
        push("updateExtraDestinationPsg", "{bookId:B1,extraDestination:[{address:Park}]}");
        notified("The passenger changed the destination.", 1);
        assertEquals("Park", store.getBooking("B1").getExtraDestination().get(0).getAddress());
    }

    @Test
    public void tripChangesNotified() throws Exception {
        push("accepted", "{id:p1,bookId:B1}");
        // accepted gives a BookingEvent of type 7 and continue one of type 8; wrongPax then sets
        // status 2, complete sets 4 and incident removes B1.
        assertEquals(7, event(BookingEvent.class).getType());
        push("continue", "{id:p2,bookId:B1,status:3}");
        assertEquals(8, event(BookingEvent.class).getType());
        push("wrongPax", "{id:p3,info:{bookId:B1}}");
        notified("Booking #B1: wrong passenger picked up.", 4);
        assertEquals(2, store.getBooking("B1").getStatus());
        push("complete", "{id:p4,info:{bookId:B1}}");
        notified("Booking #B1 was completed by the dispatcher.", 9);
        assertEquals(4, store.getBooking("B1").getStatus());
        push("incident", "{id:p5,info:{bookId:B1}}");
        notified("Booking #B1 was closed after an incident.", 1);
        assertFalse(store.hasBook("B1"));
        acked("p1", "p2", "p3", "p4", "p5");
    }

    @Test
    public void flightAndInboxOnlyNotify() throws Exception {
        push("flightNotification", "{id:f1,bookId:B1}");
        notified("The flight of booking #B1 has changed.", 1);
        push("newInbox", "{id:n1,title:Hi}");
        notified("New message: Hi", 2);
        assertNotNull(event(InboxUpdatedEvent.class));
        acked("f1", "n1");
    }

    @Test
    public void paymentResultReachesCardScreen() throws Exception {
        push("completeResult", "{returnCode:1}");
        assertEquals(2, event(PaymentEvent.class).getType());
        // The card screen is built only after the first result, which the test expects as type 2;
        // with the screen present the next result is type 1 and its text shows there.
        TextView result = Robolectric.buildActivity(InputCCActivity.class).setup().get().findViewById(R.id.tvPaymentResult);
        push("completeResult", "{returnCode:1}");
        assertEquals(1, event(PaymentEvent.class).getType());
        assertEquals("Payment completed.", result.getText().toString());
        push("completedPayInput3DS", "{returnCode:0}");
        // A 3DS result with returnCode 0 must turn the same text to the failure message.
        assertTrue(host.waitFor(() -> result.getText().toString().equals("Payment failed."), 15000));
    }

    @Test
    public void missingBookingChangesNothing() throws Exception {
        push("editBooking", "{id:e2,info:{bookId:X,dt:{}}}");
        push("updateDestinationPsg", "{bookId:X,destination:{address:Zoo}}");
        push("flightNotification", "{id:f2,bookId:X}");
        push("cancel", "{id:c2,info:{bookId:X}}");
        push("editNoteBooking", "{bookId:B1,note:last}");
        assertEquals(4, event(TripEvent.class).getIsContinue());
        assertTrue(events.stream().noneMatch(e -> e instanceof BookingEvent || e instanceof TripEvent));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
