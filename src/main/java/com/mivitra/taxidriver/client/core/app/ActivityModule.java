package com.mivitra.taxidriver.client.core.app;

import android.os.Handler;
import android.os.Looper;

import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * The app-wide graph: one event bus, one lifecycle tracker and one notification manager.
 */
@Module(injects = {DriverApplication.class}, library = true)
public class ActivityModule implements BaseModule {

    private final DriverApplication application;

    public ActivityModule(DriverApplication application) {
        this.application = application;
    }

    /**
     * Events may be posted from socket and timer threads; they are handed to the main thread so
     * that subscribers always run there.
     */
    @Provides
    @Singleton
    Bus provideBus() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Bus(ThreadEnforcer.ANY) {
            @Override
            public void post(Object event) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    super.post(event);
                } else {
                    mainHandler.post(() -> super.post(event));
                }
            }
        };
    }

    @Provides
    @Singleton
    LifecycleTracker provideLifecycleTracker() {
        return new LifecycleTracker();
    }

    @Provides
    @Singleton
    QUpNotificationManager provideNotificationManager(Bus bus, LifecycleTracker lifecycleTracker) {
        return new QUpNotificationManager(application, bus, lifecycleTracker);
    }
}
