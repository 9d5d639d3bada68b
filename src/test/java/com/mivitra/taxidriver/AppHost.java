package com.mivitra.taxidriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.mivitra.taxidriver.client.core.service.QUPService;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.DispatchStandIn;
import standin.RestStandIn;
import unnamed.AppSettings;
import unnamed.SharedPreferencesHelper;
import unnamed.SocketJsonFactory;
import unnamed.SocketRequest;
import unnamed.SocketResponse;
import unnamed.UserInfo;

/**
 * Does the host's part under Robolectric: starts the stand-in servers, points the app's settings
 * at them, and builds each service and screen that the app asks for.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final DispatchStandIn dispatch = new DispatchStandIn();
    public final RestStandIn rest = new RestStandIn();
    public ServiceController<? extends Service> service;

    public AppHost start() throws Exception {
        dispatch.start();
        rest.start();
        SharedPreferencesHelper.getSharedPreferences(app).edit()
                .putString("server", dispatch.url())
                .putString("restUrl", rest.url())
                .commit();
        return this;
    }

    public void stop() {
        end();
        dispatch.stop();
        rest.stop();
    }

    /**
     * Destroys the service built last; its socket is closed first, so that it does not go on
     * reconnecting behind later tests.
     */
    private void end() {
        if (service != null) {
            if (service.get() instanceof QUPService) {
                ((QUPService) service.get()).disconnect();
            }
            service.destroy();
        }
    }

    /**
     * Builds the service that the app started last, and runs its start command.
     */
    public Service startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        end();
        service = Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1);
        idle();
        return service.get();
    }

    /**
     * Builds and shows the screen that the app started last, or null when it started none.
     */
    public Activity nextActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Signs a driver of a fleet in through the service, as the sign-in screen does, and returns
     * the service once the driver's data are stored.
     */
    public QUPService signIn(String fleetId, String phone, String password) throws Exception {
        AppSettings.getInstance(app).addFleetCodeAndPasswordSetting(fleetId, password != null, false);
        QUPService.ACTION_REGISTER = "register";
        end();
        service = Robolectric.buildService(QUPService.class).create();
        QUPService qup = (QUPService) service.get();
        UserInfo user = new UserInfo();
        user.setFleetId(fleetId);
        user.setPhone(phone);
        user.setPassword(password);
        AtomicReference<SocketResponse> answer = new AtomicReference<>();
        SocketRequest request = new SocketRequest(SocketJsonFactory.getJSONAuthorise(user, false, app),
                QUPService.ACTION_REGISTER, (action, response) -> answer.set(response));
        request.setMode(4);
        qup.callSocketAbstract(request);
        if (!waitFor(() -> answer.get() != null, 10000)
                || !(answer.get().getModel() instanceof JSONObject)
                || ((JSONObject) answer.get().getModel()).optInt("returnCode") != 1) {
            throw new IllegalStateException("not signed in: " + (answer.get() == null ? null : answer.get().getMessage()));
        }
        // After answering, the service syncs the location and then the meter status.
        dispatch.awaitReceived("hwMeterStatus", 15000);
        return qup;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most ms milliseconds.
     */
    public boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        return (Class<? extends Activity>) load(intent.getComponent());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        return (Class<? extends Service>) load(intent.getComponent());
    }

    private static Class<?> load(ComponentName component) {
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
