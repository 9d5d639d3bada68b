/*
 * Exercises the fleet-code screen, where a driver enters or picks a fleet code before signing in,
 * against AppHost's fake REST server. setUp builds and shows the activity and keeps its code
 * field; tests type or pick a code, press continue through helpers that poll host.waitFor, and
 * then check the started activity, the toast, or the values written to the AppSettings singleton.
 * The city dialog uses a NumberPicker and the fleet dialog a ListView whose picked row carries a
 * right-hand drawable. One test stops the REST server to show the flow still goes on without it.
 */
package com.mivitra.taxidriver.client.feature.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class FleetCodeActivityTest {

    private AppHost host;
    private FleetCodeActivity screen;
    private EditText code;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start();
        screen = Robolectric.buildActivity(FleetCodeActivity.class).setup().get();
        code = screen.findViewById(R.id.edtFleetCode);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void activeFleetIsStoredAndSignInOpens() throws Exception {
        code.setText("avisbudget");
        // Continuing with an active fleet leaves the latest dialog hidden, finishes this screen
        // and opens sign-in.
        continueAndWait(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The fleet's rules are copied into AppSettings: the code itself, regBy 1, password
        // sign-in on and SMS verification off.
        AppSettings settings = AppSettings.getInstance(host.app);
        assertEquals("avisbudget", settings.getFleetId());
        assertEquals(1, settings.getRegBy());
        assertTrue(settings.isPassword());
        assertFalse(settings.isSmsVerifyDriver());
    }

    @Test
    public void cityPickerFillsCityAndCode() {
        // Picking 1 and then back to 0 shows that each choice overwrites both the city label and
        // the code field, not only the first one.
        pickCity(1);
        assertEquals("Calgary", text(R.id.tvCitySelected));
        assertEquals("tappcar-calgary", code.getText().toString());
        pickCity(0);
        assertEquals("Edmonton", text(R.id.tvCitySelected));
        assertEquals("tappcar", code.getText().toString());
    }

    @Test
    public void fleetPickerMarksTappedRowAndFillsCode() {
        screen.findViewById(R.id.tvSelectFleet).performClick();
        host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lvFleetCode);
        // All five fleets fit on screen here, so child index equals adapter position.
        assertEquals(5, list.getChildCount());
        list.performItemClick(list.getChildAt(2), 2, 2);
        for (int i = 0; i < 5; i++) {
            // Index 2 of the compound drawables is the right-hand one; only the tapped row may
            // carry it.
            assertEquals(i == 2, ((TextView) list.getChildAt(i)).getCompoundDrawables()[2] != null);
        }
        // A short list scrolled down: only the rows on screen are children.
        list.getLayoutParams().height = list.getChildAt(0).getHeight() * 2;
        list.requestLayout();
        // Shrinking the list to two rows and selecting position 3 forces a scroll, so child
        // indices no longer match positions.
        list.setSelection(3);
        host.idle();
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0 && list.getChildCount() < 5);
        // Position 4 sits at child 4 - first; the check maps each visible child back with first +
        // i, which fails if the mark follows child index instead of position.
        list.performItemClick(list.getChildAt(4 - first), 4, 4);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(first + i == 4, ((TextView) list.getChildAt(i)).getCompoundDrawables()[2] != null);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // Confirming copies the picked fleet's name into the label and its code into the field.
        assertEquals("Sample Fleet 5", text(R.id.tvSelectFleet));
        assertEquals("avisjordan", code.getText().toString());
    }

    @Test
    public void errorPathsToastOrGoOnWithoutServer() throws Exception {
        // An empty code is refused locally with a toast and no dialog.
        code.setText("");
        screen.findViewById(R.id.btnContinueFleet).performClick();
        host.idle();
        assertEquals(screen.getString(R.string.input_fleet_code_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        code.setText("nosuchfleet");
        // An unknown code and an inactive fleet each give their own toast, keep the screen open,
        // start nothing and leave the stored fleet id empty.
        assertTrue(continueAndWaitToast(R.string.error_input_fleet_code_invalid));
        code.setText("avisindia");
        assertTrue(continueAndWaitToast(R.string.fleet_inactive));
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        assertEquals("", AppSettings.getInstance(host.app).getFleetId());

        // With the REST server stopped, continue still opens sign-in and stores the typed code.
        host.rest.stop();
        code.setText("tappcar");
        continueAndWait(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        assertEquals(SignInActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("tappcar", AppSettings.getInstance(host.app).getFleetId());
        assertTrue(screen.isFinishing());
    }

    private void pickCity(int value) {
        screen.findViewById(R.id.tvSelectCity).performClick();
        host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.np)).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    /**
     * Presses continue and fails the test unless done becomes true within 20 s.
     */
    private void continueAndWait(java.util.function.BooleanSupplier done) throws Exception {
        screen.findViewById(R.id.btnContinueFleet).performClick();
        assertTrue(host.waitFor(done, 20000));
    }

    private boolean continueAndWaitToast(int message) throws Exception {
        // Clears earlier toasts first, so a matching toast left by a previous attempt cannot
        // satisfy the wait.
        ShadowToast.reset();
        String expected = screen.getString(message);
        screen.findViewById(R.id.btnContinueFleet).performClick();
        return host.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    /**
     * Reads the current text of a TextView on the screen by id.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
