/*
 * Shows a booking reminder when its broadcast arrives. Each broadcast builds a child of the app
 * graph, injects the receiver, and passes the intent's "message" extra to the notification
 * manager.
 */
package com.mivitra.taxidriver.client.feature.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivitra.taxidriver.client.core.app.ActivityModule;
import com.mivitra.taxidriver.client.core.app.BaseModule;
import com.mivitra.taxidriver.client.core.app.DriverApplication;

import javax.inject.Inject;

import dagger.Module;

/**
 * Fired by the alarm that BookingHandler.addRemind sets before a reserved booking's pickup time;
 * shows the reminder it carries under "message".
 */
public class RemindReceiver extends BroadcastReceiver
{
    @Inject
    QUpNotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ((DriverApplication) context.getApplicationContext()).getAppGraph().plus(new RemindModule()).inject(this);
        // getStringExtra gives null when the intent carries no "message" extra.
        notificationManager.pushNotificationBook(intent.getStringExtra("message"));
    }

    /**
     * The empty module exists so that Dagger 1 accepts inject(this). The manager itself comes from
     * ActivityModule's singleton, so it is the same instance the rest of the app uses.
     */
    @Module(addsTo = ActivityModule.class, injects = {RemindReceiver.class})
    public static class RemindModule implements BaseModule
    {
    }
}
