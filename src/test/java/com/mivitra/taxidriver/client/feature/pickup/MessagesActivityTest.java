/*
 * Drives the chat screen for one booking through Robolectric against a running AppHost, whose
 * dispatch side records what the app sends and can push messages to it. setUp signs in, seeds two
 * bookings and a two-message history in the shared BookingStore, and each test then opens
 * MessagesActivity with a bookId extra through open. The helpers read the list adapter, the send
 * button's drawable resource and the posted notifications, so assertions check screen, store and
 * outgoing traffic together. tearDown stops the host after every test.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.AppHost;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import unnamed.Booking;
import unnamed.BookingStore;
import unnamed.ChatMessage;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    /**
     * Started host used by every helper; it supplies the app context, the dispatch channel and the
     * idle and waitFor calls.
     */
    private AppHost host;
    /**
     * The same BookingStore singleton the activity reads, so tests can check what was persisted
     * and not only what is listed.
     */
    private BookingStore store;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start();
        host.signIn("tappcar", "+17805550100", "driver123");
        store = BookingStore.getInstance(host.app);
        // Both bookings share one passenger, so only the bookId separates them; B1002 exists to
        // receive a chat while B1001 is open.
        for (String id : new String[]{"B1001", "B1002"}) {
            store.addBook(Booking.get(new JSONObject().put("bookId", id).put("psgUserId", "psg-501")
                    .put("psgFleetId", "tappcar").put("psgPhone", "+17805550199").put("psgName", "Jane Doe")));
        }
        // The seeded history is one received and one sent message, which is why a fresh screen
        // lists 2 rows and a new message lands at index 2.
        store.addMessageReceiver(new ChatMessage("B1001", "p-1", false, "Where are you?", "9:00 AM", 1), "B1001");
        store.addMessageSend(new ChatMessage("B1001", "chat-B1001-1", true, "Coming", "9:01 AM", 1), "B1001");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * setup runs create, start and resume with the bookId extra, then the host idles so the first
     * load has been posted before the caller asserts.
     */
    private ActivityController<MessagesActivity> open(String bookId) {
        ActivityController<MessagesActivity> c = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(host.app, MessagesActivity.class).putExtra("bookId", bookId)).setup();
        host.idle();
        return c;
    }

    private ChatMessage row(MessagesActivity a, int i) {
        // Reads row i straight from the adapter rather than from child views, so rows off screen
        // still count.
        return (ChatMessage) a.mListViewMessage.getAdapter().getItem(i);
    }

    private int icon(MessagesActivity a) {
        // Returns the resource id the button's drawable was created from, which is how the tests
        // tell the enabled and disabled send icons apart.
        return shadowOf(a.btnSendMessage.getDrawable()).getCreatedFromResId();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Takes the bookId from the pending intent of the first notification, or null when none is
     * posted, so waitFor can poll for a notification about a given booking.
     */
    private String tapped() {
        List<Notification> list = notifications();
        return list.isEmpty() ? null : shadowOf(list.get(0).contentIntent).getSavedIntent().getStringExtra("bookId");
    }

    @Test
    public void sendIsListedStoredAndDelivered() throws Exception {
        MessagesActivity a = open("B1001").get();
        // The action bar shows the passenger's name and an up arrow.
        assertEquals("Jane Doe", a.getActionBar().getTitle().toString());
        assertTrue((a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(2, a.mListViewMessage.getAdapter().getCount());
        // The send icon is the disabled one while the text box is empty and switches as soon as
        // text is typed.
        assertEquals(R.drawable.ic_action_un_send, icon(a));
        a.edtContentMessage.setText("On my way");
        assertEquals(R.drawable.ic_action_send, icon(a));
        a.btnSendMessage.performClick();
        // The message is listed at once with status 2, the text box and icon reset right after the
        // click, and the status is expected to move to 1 only after the dispatch side has the
        // chat.
        ChatMessage sent = row(a, 2);
        assertEquals(2, sent.getStatus());
        assertEquals("On my way", sent.getMessage());
        assertEquals("", a.edtContentMessage.getText().toString());
        assertEquals(R.drawable.ic_action_un_send, icon(a));
        // Waits up to 15 s for the outgoing chat; its id has the form chat-B1001-n and must equal
        // the listed row's id so the acknowledgement can be matched to that row.
        JSONObject chat = (JSONObject) host.dispatch.awaitReceived("chat", 15000);
        assertTrue(chat.getString("id").matches("chat-B1001-\\d+"));
        assertEquals(sent.getId(), chat.getString("id"));
        assertEquals("On my way", chat.getString("body"));
        assertTrue(host.waitFor(() -> sent.getStatus() == 1, 15000));
        // Checks the store as well, so the delivered status is persisted and not only set on the
        // listed object.
        assertEquals(1, store.getMessages("B1001").get(2).getStatus());
    }

    @Test
    public void receivedChatIsStoredShownAndAcked() throws Exception {
        MessagesActivity a = open("B1001").get();
        // A push for the open booking is appended to both list and store and acknowledged by its
        // id; after idling, no notification may be posted.
        host.dispatch.push("chat", new JSONObject().put("bookId", "B1001").put("id", "p-2").put("body", "Thanks"));
        assertTrue(host.waitFor(() -> a.mListViewMessage.getAdapter().getCount() == 3, 15000));
        assertEquals("Thanks", row(a, 2).getMessage());
        assertEquals("Thanks", store.getMessages("B1001").get(2).getMessage());
        assertEquals("p-2", ((JSONObject) host.dispatch.awaitReceived("ack", 15000)).getString("id"));
        host.idle();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void otherBookingAndBackgroundChatsNotify() throws Exception {
        ActivityController<MessagesActivity> c = open("B1001");
        // A chat for another booking leaves this list at 2 rows but is stored and raises a
        // notification that opens B1002.
        host.dispatch.push("chat", new JSONObject().put("bookId", "B1002").put("id", "p-3").put("body", "Other"));
        assertTrue(host.waitFor(() -> "B1002".equals(tapped()), 15000));
        assertEquals(2, c.get().mListViewMessage.getAdapter().getCount());
        assertEquals(1, store.getMessages("B1002").size());
        // Once the screen is paused and stopped, a chat for the open booking also notifies, and
        // that notification's intent targets the chat screen itself.
        c.pause().stop();
        host.dispatch.push("chat", new JSONObject().put("bookId", "B1001").put("id", "p-4").put("body", "Hello?"));
        assertTrue(host.waitFor(() -> "B1001".equals(tapped()), 15000));
        assertEquals(3, store.getMessages("B1001").size());
        assertEquals(MessagesActivity.class.getName(),
                shadowOf(notifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void offerClosesChatScreenOnly() throws Exception {
        // A job offer finishes the chat screen and starts the request screen, while the main
        // activity opened earlier keeps running.
        QUpMainActivity main = Robolectric.buildActivity(QUpMainActivity.class).setup().get();
        MessagesActivity a = open("B1001").get();
        host.dispatch.push("rqJob", new JSONObject().put("bookId", "R1"));
        assertTrue(host.waitFor(a::isFinishing, 15000));
        assertEquals(RequestActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.isFinishing());
    }

    @Test
    public void emptyTextSendsNothingAndHeldAckFails() throws Exception {
        MessagesActivity a = open("B1001").get();
        // A click with empty text adds no row.
        a.btnSendMessage.performClick();
        host.idle();
        assertEquals(2, a.mListViewMessage.getAdapter().getCount());
        // With acknowledgements held back, exactly one chat goes out and the row's status ends at
        // 0 in both list and store.
        host.dispatch.holdAcks(true);
        a.edtContentMessage.setText("Late");
        a.btnSendMessage.performClick();
        ChatMessage sent = row(a, 2);
        assertTrue(host.dispatch.awaitReceived("chat", 15000) != null);
        assertEquals(1, host.dispatch.received("chat").size());
        assertTrue(host.waitFor(() -> sent.getStatus() == 0, 15000));
        assertEquals(0, store.getMessages("B1001").get(2).getStatus());
    }

    @Test
    public void unknownBookingAndBackOpenMainScreen() {
        // An unknown bookId finishes the screen at once and opens the main screen; back and the
        // home item, which must return true, do the same.
        MessagesActivity a = open("B9999").get();
        assertTrue(a.isFinishing());
        assertEquals(QUpMainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        MessagesActivity b = open("B1001").get();
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertEquals(QUpMainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        MessagesActivity u = open("B1001").get();
        assertTrue(u.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(u.isFinishing());
        assertEquals(QUpMainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumes each entry, so null here proves each path started
        // exactly one activity.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
