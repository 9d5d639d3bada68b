/*
 * Walks the app through its first and second start as a user would, using AppHost to build each
 * screen and service the app asks for. launch builds the splash screen, runs the service it
 * started and opens the screen that follows; next waits on the main looper for the app to start a
 * screen and builds it; show and print write that screen's title and every visible text to
 * standard output. Typed input and clicks in start lead from one screen to the next.
 */
package com.mivitra.taxidriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (README: "Start the app"): a first start with
 * nothing stored, the fleet code, sign-in, then a second start with the driver stored. It prints
 * what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * One host for the whole run, so both launches share the same servers and the same stored
     * preferences; stopping it at the end destroys the last service before the servers go down.
     */
    private final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        host.start();
        System.out.println("dispatch stand-in: " + host.dispatch.url() + ", REST stand-in: " + host.rest.url());
        Activity fleetCode = launch();

        ((EditText) fleetCode.findViewById(R.id.edtFleetCode)).setText("tappcar");
        System.out.println("> fleet code \"tappcar\", Continue");
        fleetCode.findViewById(R.id.btnContinueFleet).performClick();
        Activity signIn = next();

        ((EditText) signIn.findViewById(R.id.phone)).setText("7805550100");
        ((EditText) signIn.findViewById(R.id.edtPassword)).setText("driver123");
        ((CheckBox) signIn.findViewById(R.id.cbTerm)).setChecked(true);
        System.out.println("> phone 7805550100, password, terms ticked, Send");
        signIn.findViewById(R.id.btn_send).performClick();
        next();

        System.out.println("> the app starts again, with the driver stored");
        // Counts the register payloads received so far, so that the one sent by the second launch
        // is read at that index; get throws if the relaunch sent none.
        int registers = host.dispatch.received("register").size();
        launch();
        JSONObject again = (JSONObject) host.dispatch.received("register").get(registers);
        System.out.println("dispatch got register again with verifyCode " + again.optString("verifyCode"));
        host.stop();
    }

    private Activity launch() throws Exception {
        show(Robolectric.buildActivity(SplashActivity.class).setup().get());
        host.startService();
        return next();
    }

    private Activity next() throws Exception {
        // Waits up to fifteen seconds for a started screen; on timeout waitFor just returns false,
        // nextActivity returns null and the exception below is thrown.
        host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 15000);
        Activity activity = host.nextActivity();
        if (activity == null) {
            throw new IllegalStateException("no screen opened");
        }
        return show(activity);
    }

    private static Activity show(Activity activity) {
        CharSequence title = activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle();
        System.out.println("== " + activity.getClass().getSimpleName() + ": \"" + title + "\"");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        return activity;
    }

    private static void print(View view) {
        // A hidden view prints nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view is shown by its hint in parentheses; one with neither text nor
            // hint becomes "(null)" and is skipped.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            if (!"(null)".equals(shown)) {
                System.out.println("   " + view.getClass().getSimpleName() + ": " + shown
                        + (view == view.getRootView().findFocus() ? "  [focused]" : ""));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
