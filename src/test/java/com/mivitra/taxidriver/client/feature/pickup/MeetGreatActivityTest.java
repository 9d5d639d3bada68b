/*
 * Checks the meet-and-greet screen opened with a passenger name and a status. The name shows in a
 * TextView and the status becomes the capitalized title. An Edit menu item opens a dialog that
 * changes the name. The tests cover confirming, cancelling and an empty entry, and closing through
 * the home button and through back.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.mivitra.avedriver.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MeetGreatActivityTest {

    private MeetGreatActivity screen;
    private TextView name;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(MeetGreatActivity.class,
                MeetGreatActivity.getIntent(RuntimeEnvironment.getApplication(), "jane doe", "arrived")).setup().get();
        name = screen.findViewById(R.id.tvFullName);
    }

    @Test
    public void opensWithNameAndStatusAndEditsName() {
        assertEquals("jane doe", name.getText().toString());
        // The status "arrived" is shown capitalized as the title.
        assertEquals("Arrived", screen.getTitle().toString());
        assertEquals("Edit", shadowOf(screen).getOptionsMenu().findItem(R.id.actionEdit).getTitle().toString());

        edit("Jane Doe", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Jane Doe", name.getText().toString());
        edit("Someone", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Jane Doe", name.getText().toString());

        assertFalse(screen.isFinishing());
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Home is shown as up, and selecting it finishes the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyEditKeepsNameAndBackCloses() {
        // Confirming an empty entry keeps the old name.
        edit("", DialogInterface.BUTTON_POSITIVE);
        assertEquals("jane doe", name.getText().toString());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    private void edit(String text, int button) {
        shadowOf(screen).clickMenuItem(R.id.actionEdit);
        // Idles the main looper so the dialog from the menu click is shown before it is fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view is the input field, which opens prefilled with the current
        // name.
        EditText field = (EditText) shadowOf(dialog).getView();
        assertEquals(name.getText().toString(), field.getText().toString());
        field.setText(text);
        dialog.getButton(button).performClick();
        // Lets the button's click handling finish before checking that the dialog closed.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
