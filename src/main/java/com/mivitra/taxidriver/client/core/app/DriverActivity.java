/*
 * Base class for the app's screens. Each subclass supplies only its layout id and its socket
 * handling. onCreate sets the layout, injects the screen through a per-screen child of the app
 * graph, binds views, then puts both the screen and its stack listener on the bus; onDestroy takes
 * both off again. Socket answers may arrive on any thread through onSocketAbstractResponse and are
 * re-run on the main thread as onSocketResponse.
 */
package com.mivitra.taxidriver.client.core.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.pickup.MeetGreatActivity;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;
import com.mivitra.taxidriver.client.feature.receipt.InputCCActivity;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import dagger.Module;
import dagger.Provides;
import unnamed.ActivityStackEvent;
import unnamed.NotificationEvent;
import unnamed.SocketListener;
import unnamed.SocketRequest;
import unnamed.SocketResponse;

/**
 * Base of every screen: lays out, injects and binds the screen, keeps it on the bus while it
 * lives, and passes socket answers to it on the main thread.
 */
public abstract class DriverActivity extends Activity implements SocketListener {

    /**
     * These fields are static, so one value is shared by every screen, and any class in the app
     * can read or set it.
     */
    public static boolean currentHWStatus;
    public static int current3GSignal;

    /**
     * This field is null until the inject(this) call in onCreate fills it, so nothing may use the
     * bus before that.
     */
    @Inject
    protected Bus bus;

    // Otto finds @Subscribe methods on the registered object's own class only, so the screens'
    // common subscription lives in this object, on the bus beside the screen.
    private final Object stackListener = new Object() {
        @Subscribe
        public void onActivityStackEvent(ActivityStackEvent event) {
            // The check compares exact runtime classes, so a subclass of a listed class is not
            // closed unless it is listed too. For example, an event listing SignInActivity
            // finishes every SignInActivity instance that is still alive.
            if (event.getActivities().contains(DriverActivity.this.getClass())) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before ButterKnife.bind, because binding looks views up in the content
        // view.
        setContentView(getLayoutId());
        ((DriverApplication) getApplication()).getAppGraph().plus(new DriverActivityModule(this)).inject(this);
        ButterKnife.bind(this);
        // Registration comes after injection because the bus field is null before it. Registering
        // the screen itself is what lets subclass @Subscribe methods such as
        // InputCCActivity.onPaymentComplete receive events.
        bus.register(this);
        bus.register(stackListener);
    }

    @Override
    protected void onDestroy() {
        // This mirrors both registrations made in onCreate. Otto rejects unregistering an object
        // it does not hold.
        bus.unregister(this);
        bus.unregister(stackListener);
        super.onDestroy();
    }

    /**
     * The id is read once, at the start of onCreate.
     */
    protected abstract int getLayoutId();

    /**
     * This is always invoked on the main thread, through onSocketAbstractResponse.
     */
    protected abstract void onSocketResponse(String action, SocketResponse response);

    @Override
    public void onSocketAbstractResponse(String action, SocketResponse response) {
        // runOnUiThread runs the call at once when already on the UI thread, and otherwise posts
        // it to that thread.
        runOnUiThread(() -> onSocketResponse(action, response));
    }

    protected void callSocket(SocketRequest request) {
        QUPService.getInstance().callSocketAbstract(request);
    }

    protected void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    protected void openActivity(Class<?> cls, NotificationEvent event) {
        Intent intent = new Intent(this, cls);
        // The receiving screen reads the event back under the key "event".
        intent.putExtra("event", event);
        startActivity(intent);
    }

    /**
     * Shows the title and the up arrow; up goes back.
     */
    protected void initActionBar() {
        // getActionBar returns null when the theme has no action bar; in that case the method does
        // nothing.
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id of the up arrow, so the up arrow behaves like the back key.
        // Returning true consumes the click.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screen's own graph: the app-wide one plus this screen's action bar.
     */
    @Module(addsTo = ActivityModule.class, injects = {SplashActivity.class, QUpMainActivity.class, FleetCodeActivity.class,
            SignInActivity.class, MessagesActivity.class, MeetGreatActivity.class, RequestActivity.class,
            InputCCActivity.class})
    public static class DriverActivityModule implements BaseModule {

        private final Activity activity;

        // Dagger 1 injects only the classes named in the module's injects list, so a new screen
        // must be added there or inject(this) in onCreate fails.
        public DriverActivityModule(Activity activity) {
            this.activity = activity;
        }

        @Provides
        ActionBar provideActionBar() {
            return new ActionBar(activity.getActionBar());
        }
    }
}
