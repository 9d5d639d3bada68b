package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.mivitra.taxidriver.client.feature.notification.RemindReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Applies dispatch's booking events to the store and tells the driver through the notification
 * manager, with BookingEvent codes 1 canceled, 3 completed, 5 incident, 7 accepted, 8 continued.
 * Also keeps the reminders of reserved bookings.
 */
public class BookingHandler {

    /**
     * A reserved booking's reminder goes off this long before its pickup time.
     */
    private static final long REMIND_BEFORE = 15 * 60 * 1000;

    /**
     * info: {"bookId"}. The booking and its reminder are removed.
     */
    public static void onCancelJob(JSONObject info, Context context, QUpNotificationManager notificationManager) throws JSONException {
        String bookId = info.getString("bookId");
        Booking book = BookingStore.getInstance(context).getBooking(bookId);
        BookingStore.getInstance(context).deleteBook(bookId);
        deleteRemind(context, bookId);
        if (book != null) {
            notificationManager.pushNotificationToHome(context.getString(R.string.booking_canceled, bookId), new BookingEvent(book, 1), new TripEvent(book));
        }
    }

    /**
     * info: {"bookId"}. The dispatcher completed the booking (status 4); its receipt is shown.
     */
    public static void onCompleteCC(JSONObject info, Context context, QUpNotificationManager notificationManager) throws JSONException {
        Booking book = updateStatus(context, info.getString("bookId"), 4);
        if (book != null) {
            notificationManager.pushNotificationToReceipt(context.getString(R.string.booking_completed, book.getBookId()), new BookingEvent(book, 3), new TripEvent(book));
        }
    }

    /**
     * info: {"bookId"}. The booking is closed after an incident: it and its reminder are removed.
     */
    public static void onIncident(JSONObject info, Context context, QUpNotificationManager notificationManager) throws JSONException {
        String bookId = info.getString("bookId");
        Booking book = BookingStore.getInstance(context).getBooking(bookId);
        if (book != null) {
            BookingStore.getInstance(context).deleteBook(bookId);
            deleteRemind(context, bookId);
            notificationManager.pushNotificationToHome(context.getString(R.string.booking_incident, bookId), new BookingEvent(book, 5), new TripEvent(book));
        }
    }

    /**
     * object: {"bookId"}. The offered booking is now the driver's, as an assigned job is, with
     * its reminder.
     */
    public static void onAccepted(JSONObject object, Context context, QUpNotificationManager notificationManager) throws JSONException {
        Booking book = BookingStore.getInstance(context).getBooking(object.getString("bookId"));
        if (book != null) {
            book.setAssignedJob(true);
            book.setUpdateStatus(2);
            BookingStore.getInstance(context).updateBook(book);
            addRemind(context, book);
            notificationManager.pushNotificationToHome(context.getString(R.string.booking_accepted, book.getBookId()), new BookingEvent(book, 7), new TripEvent(book));
        }
    }

    /**
     * object: {"bookId", "status"}. The booking goes on in the given status: a trip event for the
     * change, and one marked as continued (1).
     */
    public static void onContinueBook(JSONObject object, Context context, QUpNotificationManager notificationManager) throws JSONException {
        Booking book = updateStatus(context, object.getString("bookId"), object.getInt("status"));
        if (book != null) {
            TripEvent continued = new TripEvent(book);
            continued.setIsContinue(1);
            notificationManager.pushNotificationToHome(context.getString(R.string.booking_continue, book.getBookId()), new BookingEvent(book, 8), new TripEvent(book), continued);
        }
    }

    /**
     * info: {"bookId"}. The passenger on board is not the booking's: it goes back to status 2,
     * on the way to the pickup.
     */
    public static void onWrongPax(JSONObject info, Context context, QUpNotificationManager notificationManager) throws JSONException {
        Booking book = updateStatus(context, info.getString("bookId"), 2);
        if (book != null) {
            notificationManager.pushNotificationToMyTrip(context.getString(R.string.booking_wrong_pax, book.getBookId()), new TripEvent(book));
        }
    }

    /**
     * object: {"bookId"}. The booking's flight changed.
     */
    public static void onNotificationFlight(JSONObject object, Context context, QUpNotificationManager notificationManager) throws JSONException {
        String bookId = object.getString("bookId");
        notificationManager.pushNotificationBook(context.getString(R.string.flight_notification, bookId), BookingStore.getInstance(context).getBooking(bookId));
    }

    /**
     * object: the inbox message, {"title", "content"}.
     */
    public static void handlePushNewInbox(Object object, Context context, QUpNotificationManager notificationManager) {
        InboxMessage inboxMessage = InboxMessage.get(object);
        notificationManager.pushNotificationNewInbox(inboxMessage, context.getString(R.string.new_inbox, inboxMessage.getTitle()));
    }

    /**
     * Sets an alarm REMIND_BEFORE the pickup time of a reserved booking (a pickUpTime in ISO 8601
     * UTC, "2024-05-01T10:30:00.000Z") that is still to come; RemindReceiver shows it.
     */
    public static void addRemind(Context context, Booking book) {
        if (TextUtils.isEmpty(book.getPickUpTime())) {
            return;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date pickUp = format.parse(book.getPickUpTime());
            if (pickUp.getTime() > System.currentTimeMillis()) {
                String message = context.getString(R.string.booking_remind, book.getBookId(), DateUtils.formatDate(pickUp, context));
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, pickUp.getTime() - REMIND_BEFORE, getRemindIntent(context, book.getBookId(), message));
            }
        } catch (ParseException e) {
            LogUtils.printStackTrace(e);
        }
    }

    public static void deleteRemind(Context context, String bookId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getRemindIntent(context, bookId, null));
    }

    /**
     * One alarm per booking: the request code is the book id's hash.
     */
    private static PendingIntent getRemindIntent(Context context, String bookId, String message) {
        Intent intent = new Intent(context, RemindReceiver.class);
        intent.putExtra("message", message);
        return PendingIntent.getBroadcast(context, bookId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The stored booking with its new status, null when it is not stored.
     */
    private static Booking updateStatus(Context context, String bookId, int status) {
        Booking book = BookingStore.getInstance(context).getBooking(bookId);
        if (book != null) {
            book.setStatus(status);
            BookingStore.getInstance(context).updateBook(book);
        }
        return book;
    }
}
