/*
 * Checks the first start with nothing stored. Each test gets its own AppHost with fresh servers,
 * which is stopped afterwards. The splash screen must ask for the service with startByUser set and
 * must be finishing once that service has run. The service then opens the fleet code screen, whose
 * field holds element 1 of the testing info, has focus and shows the soft keyboard.
 */
package com.mivitra.taxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start();
    }

    @After
    public void tearDown() {
        // Also destroys the service that the test built and closes its socket.
        host.stop();
    }

    @Test
    public void nothingStoredOpensFleetCodeScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Peeks rather than takes the intent, so startService below still finds it.
        assertTrue(shadowOf(host.app).peekNextStartedService().getBooleanExtra("startByUser", false));
        host.startService();
        assertTrue(splash.isFinishing());

        Activity screen = host.nextActivity();
        assertTrue(screen instanceof FleetCodeActivity);
        assertEquals("Fleet code", screen.getActionBar().getTitle().toString());
        EditText code = screen.findViewById(R.id.edtFleetCode);
        assertEquals(AppSettings.getInstance(screen).getTestingInfo()[1], code.getText().toString());
        assertTrue(code.hasFocus());
        InputMethodManager imm = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }
}
