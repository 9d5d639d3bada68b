package com.mivitra.taxidriver.client.core.app;

import android.app.Application;
import android.content.Context;

import javax.inject.Inject;

import dagger.ObjectGraph;
import unnamed.AppSettings;
import unnamed.CrashReporter;

/**
 * Builds the app-wide graph, follows the activities and starts the diagnostic reports.
 */
public class DriverApplication extends Application {

    private ObjectGraph appGraph;

    @Inject
    LifecycleTracker lifecycleTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        appGraph = ObjectGraph.create(new ActivityModule(this));
        appGraph.inject(this);
        registerActivityLifecycleCallbacks(lifecycleTracker);
        CrashReporter.register(this, AppSettings.getInstance(this).getRestUrl());
    }

    public ObjectGraph getAppGraph() {
        return appGraph;
    }

    /**
     * The activity on screen, or null when there is none.
     */
    public Context getContext() {
        return lifecycleTracker.getContext();
    }
}
