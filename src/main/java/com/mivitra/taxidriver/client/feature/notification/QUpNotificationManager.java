/*
 * Turns booking, connection, chat and inbox events into Android system notifications. Each public
 * method wraps a NotificationEvent, a booking or a book id into an Intent for an activity,
 * sometimes posts events on the Otto bus first, and passes the Intent to one of two private
 * builders. showNotification first cancels every notification the app has shown, then posts under
 * a fixed tag and id, so only the latest of these stays visible. showNotificationWithId posts
 * under a given id without cancelling anything, and a static flag limits it to one post per
 * process. getContext supplies the Context for every Intent, PendingIntent and system service
 * lookup.
 */
package com.mivitra.taxidriver.client.feature.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.client.core.app.BaseModule;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.app.LifecycleTracker;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;
import com.squareup.otto.Bus;

import unnamed.BookingEvent;
import unnamed.Booking;
import unnamed.InboxMessage;
import unnamed.InboxUpdatedEvent;
import unnamed.NotificationEvent;
import unnamed.TripEvent;

public class QUpNotificationManager implements BaseModule
{
    private Bus bus;
    private Context context;
    private LifecycleTracker lifecycleTracker;
    /**
     * Static, so every instance shares it; once showNotificationWithId sets it, it stays true for
     * the rest of the process, because nothing here resets it.
     */
    private static boolean connectionNotified = false;

    public QUpNotificationManager(Context context, Bus bus, LifecycleTracker lifecycleTracker)
    {
        this.bus = bus;
        this.context = context;
        this.lifecycleTracker = lifecycleTracker;
    }

    /**
     * Uses the context from DriverApplication.getContext() when the stored context is that
     * application, and falls back to the stored one if that returns null; any other stored context
     * is returned unchanged.
     */
    public Context getContext()
    {
        Context context = this.context;
        if (context instanceof DriverApplication)
        {
            context = ((DriverApplication) context).getContext();
            if (context == null)
                context = this.context;
        }
        return context;
    }
    public boolean isAppIsInForeground()
    {
        return lifecycleTracker.isAppIsInForeground();
    }

    public Bus getBus()
    {
        return bus;
    }

    public void pushNotificationBook(String message, Booking book)
    {
        if(book != null)
        {
            // Only a booking whose status equals 3 is notified; a null booking or any other status
            // is dropped without a notification.
            if(book.getStatus() == 3)
            {
                Intent intent = new Intent(getContext(), QUpMainActivity.class);
                intent.putExtra("event", new NotificationEvent(1, book));
                // CLEAR_TOP means that if QUpMainActivity is already in the task, the activities
                // above it are closed and the Intent reaches the existing instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                showNotification(message, intent);
            }
        }
    }

    public void pushNotificationBook(String message)
    {
        Intent intent = new Intent(getContext(), QUpMainActivity.class);
        intent.putExtra("event", new NotificationEvent(1));

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        showNotification(message, intent);
    }

    public void pushNotificationConnection(String message)
    {
        Intent intent = new Intent(getContext(), QUpMainActivity.class);
        intent.putExtra("event", new NotificationEvent(1));

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Goes through showNotificationWithId, so it clears no other notifications and uses id
        // 7568, which differs from the 5687 used by showNotification; it fires at most once per
        // process.
        showNotificationWithId(message, intent, 7568);
    }

    public void pushNotificationMessage(String message, String bookId)
    {
        Intent intent = new Intent(getContext(), MessagesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("bookId", bookId);

        showNotification(message, intent);
    }

    public void pushNotificationNewInbox(InboxMessage inboxMessage, String message) {
        // The inbox update is posted to subscribers every time, before and apart from the
        // notification.
        bus.post(new InboxUpdatedEvent());

        Intent intent = new Intent(getContext(), QUpMainActivity.class);
        intent.putExtra("event", new NotificationEvent(2, inboxMessage));

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        showNotification(message, intent);
    }

    public void pushNotificationToHome(String message, BookingEvent bookEvent, TripEvent tripEvent)
    {
        // Subscribers always get both events; the notification is shown only when the tracker
        // reports the app is not in the foreground, so a user in the app gets the bus update
        // alone.
        bus.post(bookEvent);
        bus.post(tripEvent);

        if(!lifecycleTracker.isAppIsInForeground())
        {
            Intent intent = new Intent(getContext(), QUpMainActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("event", new NotificationEvent(1, bookEvent));

            showNotification(message, intent);
        }
    }

    public void pushNotificationToMyTrip(String message, TripEvent tripEvent)
    {
        // Unlike the home and receipt variants, this one notifies whether or not the app is in the
        // foreground.
        bus.post(tripEvent);

        Intent intent = new Intent(getContext(), QUpMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("event", new NotificationEvent(4));

        showNotification(message, intent);
    }

    public void pushNotificationToReceipt(String message, BookingEvent bookEvent, TripEvent tripEvent) {
        bus.post(bookEvent);
        bus.post(tripEvent);

        if (!lifecycleTracker.isAppIsInForeground()) {
            Intent intent = new Intent(getContext(), QUpMainActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Event code 9 with the booking event marks the receipt case, where the home variants
            // use code 1.
            intent.putExtra("event", new NotificationEvent(9, bookEvent));

            showNotification(message, intent);
        }
    }

    public void pushNotificationToHome(String message, BookingEvent bookEvent, TripEvent tripEvent, TripEvent tripEvent1)
    {
        bus.post(bookEvent);
        // This variant skips either trip event when it is null, but bookEvent is always posted.
        if(tripEvent != null)
            bus.post(tripEvent);
        if(tripEvent1 != null)
            bus.post(tripEvent1);

        if(!lifecycleTracker.isAppIsInForeground())
        {
            Intent intent = new Intent(getContext(), QUpMainActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("event", new NotificationEvent(1, bookEvent));

            showNotification(message, intent);
        }
    }

    private void showNotification(String message, Intent intent) {
        // With request code 0 and FLAG_CANCEL_CURRENT, a new PendingIntent replaces an existing
        // one whose Intent matches (same target activity, extras ignored), so the latest extras
        // win and the older PendingIntent is cancelled.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(getContext().getString(R.string.app_name)).bigText(message);

        // The vibrate array alternates wait and vibrate times in ms, starting with a wait: 1000
        // off, 1000 on, 1000 off, 1000 on, 1000 off. The red light blinks 3000 ms on and 3000 ms
        // off.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext())
                .setTicker(message)
                .setContentTitle(getContext().getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000L, 1000L, 1000L, 1000L, 1000L}).setLights(Color.RED, 3000, 3000)
                .setSound(defaultSoundUri)
                .setStyle(bigTextStyle)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears all of the app's notifications before posting, the connection one (7568)
        // included, so together with the fixed tag and id 5687 only one notification from this
        // method is ever visible.
        notificationManager.cancelAll();
        notificationManager.notify("direct_tag", 5687, notificationBuilder.build());
    }
    private void showNotificationWithId(String message, Intent intent, int id) {
        // shown at most once per process
        if (connectionNotified) {
            return;
        }
        // The flag is set before building, so a later call is skipped even if building or posting
        // this one throws.
        connectionNotified = true;

        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(getContext().getString(R.string.app_name)).bigText(message);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext())
                .setTicker(message)
                .setContentTitle(getContext().getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000L, 1000L, 1000L, 1000L, 1000L}).setLights(Color.RED, 3000, 3000)
                .setSound(defaultSoundUri)
                .setStyle(bigTextStyle)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // No cancelAll here, so an existing 5687 notification stays; the same tag with a different
        // id keeps the two apart.
        notificationManager.notify("direct_tag", id, notificationBuilder.build());
    }
}
