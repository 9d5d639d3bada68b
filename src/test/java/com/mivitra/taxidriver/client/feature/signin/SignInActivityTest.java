/*
 * Tests the driver sign-in screen against AppHost's fake dispatch and REST sides. open stores the
 * fleet's sign-in rules (regBy, password, SMS) in AppSettings and creates QUPService before
 * building the activity, so the screen starts with those rules in place; send types the phone,
 * ticks the terms and presses send. Success is judged by the main screen starting and by the
 * register messages the dispatch side recorded, refusals by the toast shown. tearDown resets the
 * static QUPService.ACTION_REGISTER so a changed value cannot carry into later tests.
 */
package com.mivitra.taxidriver.client.feature.signin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.AppHost;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;
import unnamed.BookingStore;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private AppHost host;
    private SignInActivity screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start();
    }

    @After
    public void tearDown() {
        host.stop();
        QUPService.ACTION_REGISTER = "register";
    }

    @Test
    public void knownDriverSignsInAndMainScreenOpens() throws Exception {
        // Phone sign-in (regBy 0) with password on and SMS off.
        open("tappcar", 0, true, false);
        type(R.id.edtPassword, "driver123");
        send("7805550100");
        mainOpens();
        assertTrue(screen.isFinishing());
        JSONObject register = (JSONObject) host.dispatch.received("register").get(0);
        BookingStore store = BookingStore.getInstance(host.app);
        // The register message carries the phone with its country prefix, the fleet id, the
        // password and the device token from the store's user info; joining them lets one
        // assertion cover all four.
        assertEquals("+17805550100 tappcar driver123 " + store.getUserInfo().getDeviceToken(), register.getString("phone")
                + " " + register.getString("fleetId") + " " + register.getString("password") + " " + register.getString("deviceToken"));
        // User id and full phone come from the server's reply, while the booking arrives in the
        // store later, hence the wait.
        assertEquals("drv-1001 +17805550100", store.getUserId() + " " + store.getFullPhone());
        assertTrue(host.waitFor(() -> store.hasBook("B1001"), 15000));
    }

    @Test
    public void refusalsShowWhyAndStay() throws Exception {
        // Checks run in a fixed order: missing phone, then unaccepted terms, then missing
        // password; each stops the attempt, so no register is sent.
        open("tappcar", 0, true, false);
        type(R.id.edtPassword, "driver123");
        click(R.id.btn_send);
        assertTrue(toast(R.string.error_input_phone));
        type(R.id.phone, "7805550100");
        click(R.id.btn_send);
        assertTrue(toast(R.string.error_accept_term));
        type(R.id.edtPassword, "");
        send("7805550100");
        assertTrue(toast(R.string.error_input_password));
        assertTrue(host.dispatch.received("register").isEmpty());

        // A wrong password does reach the server and its refusal text is shown; the IME send
        // action takes the same path as the button, and a second try gets the same answer.
        type(R.id.edtPassword, "wrong");
        for (int i = 0; i < 2; i++) {
            // Resetting before each try makes the wait need a fresh toast.
            ShadowToast.reset();
            screen.mPhoneEdit.onEditorAction(EditorInfo.IME_ACTION_SEND);
            assertTrue(host.waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()), 20000));
        }
        assertNull(shadowOf(host.app).peekNextStartedActivity());
    }

    @Test
    public void smsCodeSignsInAndFreshStartReRegisters() throws Exception {
        // For an SMS fleet without password, sending reveals the code field, and typing the code
        // the dispatch side sent to that phone completes sign-in with no further click.
        open("tappcar-calgary", 0, false, true);
        send("4035550111");
        assertTrue(host.waitFor(() -> screen.mCodeVerify.getVisibility() == View.VISIBLE, 20000));
        type(R.id.edtVerifyCode, host.dispatch.smsSent("+14035550111"));
        mainOpens();

        // A fresh start through the splash screen and a restarted service signs in again unaided;
        // the third register message, sent on that restart, carries verifyCode "1".
        Robolectric.buildActivity(SplashActivity.class).setup();
        host.startService();
        mainOpens();
        assertEquals("1", ((JSONObject) host.dispatch.received("register").get(2)).getString("verifyCode"));
    }

    @Test
    public void usernameFleetRegistersByUsername() throws Exception {
        // regBy 1 turns the phone field into a user name and sends registerUsername instead of
        // register.
        open("avisbudget", 1, true, false);
        type(R.id.edtPassword, "budget123");
        send("budgetdriver");
        mainOpens();
        assertEquals("budgetdriver", ((JSONObject) host.dispatch.received("registerUsername").get(0)).getString("username"));
    }

    @Test
    public void countriesForgotPasswordAndLinks() throws Exception {
        open("tappcar", 0, true, false);
        click(R.id.tvCountryCode);
        // Item 2 of the country list sets the +44 prefix and hides the list.
        screen.listCountryView.performItemClick(null, 2, 2);
        assertEquals("+44 " + View.GONE, screen.tvCountryCode.getText() + " " + screen.listCountryView.getVisibility());

        click(R.id.tvForgotPass);
        type(R.id.edtPhoneForgot, "7805550199");
        // A reset for an unknown phone gives the failure toast; for the signed-up phone the
        // success toast, after which the sign-in form shows again.
        click(R.id.btnSubmitForgot);
        assertTrue(toast(R.string.reset_password_failed));
        type(R.id.edtPhoneForgot, "7805550100");
        click(R.id.btnSubmitForgot);
        assertTrue(toast(R.string.reset_password_success));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llSignInForm).getVisibility());

        // Each link opens its URL string resource with ACTION_VIEW.
        for (int[] link : new int[][]{{R.id.tvTermOfUseSignup, R.string.url_term_of_use}, {R.id.tvPrivacy, R.string.url_privacy}}) {
            click(link[0]);
            Intent intent = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + screen.getString(link[1]), intent.getAction() + " " + intent.getDataString());
        }
    }

    private void open(String fleet, int regBy, boolean password, boolean sms) {
        AppSettings settings = AppSettings.getInstance(host.app);
        settings.addRegBy(regBy);
        settings.addFleetCodeAndPasswordSetting(fleet, password, sms);
        host.service = Robolectric.buildService(QUPService.class).create();
        screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    private void send(String phone) {
        type(R.id.phone, phone);
        click(R.id.llTOU);
        click(R.id.btn_send);
    }

    /**
     * Waits up to 20 s for any activity start, then checks it is the main screen.
     */
    private void mainOpens() throws Exception {
        assertTrue(host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 20000));
        assertEquals(QUpMainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    private boolean toast(int message) throws Exception {
        return host.waitFor(() -> screen.getString(message).equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    /**
     * Idles after each click so posted work runs before the next step.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
