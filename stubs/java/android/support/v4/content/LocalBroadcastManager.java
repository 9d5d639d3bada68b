/*
 * Stand-in for the support library's android.support.v4.content.LocalBroadcastManager: broadcasts
 * inside this process only. Receivers are kept with their filters; a sent intent goes, on the main
 * thread, to every receiver whose filter matches it at the time it is sent.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static final String TAG = "LocalBroadcastManager";
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ReceiverRecord> records = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * One manager per application.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        records.add(new ReceiverRecord(receiver, filter));
    }

    /**
     * Removes every registration of the receiver; it gets nothing sent after this.
     */
    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).receiver == receiver) {
                records.remove(i);
            }
        }
    }

    /**
     * Returns true when at least one receiver matches; delivery follows on the main thread.
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (this) {
            for (ReceiverRecord record : records) {
                if (record.filter.match(appContext.getContentResolver(), intent, false, TAG) >= 0) {
                    targets.add(record.receiver);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mainHandler.post(() -> {
            for (BroadcastReceiver receiver : targets) {
                if (isRegistered(receiver)) {
                    receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        for (ReceiverRecord record : records) {
            if (record.receiver == receiver) {
                return true;
            }
        }
        return false;
    }

    private static class ReceiverRecord {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        ReceiverRecord(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
