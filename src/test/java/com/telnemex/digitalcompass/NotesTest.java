/*
 * Walks notes through saving, listing, deleting and sharing. An orientation reading of 90 gives
 * the compass text "90° East", which each saved note takes as its info. The list is DBlib's page
 * in the WebView, and its links call the JavaScript interface registered as "Android". The test
 * calls that interface directly, with ids that idOf() reads back out of the delete links.
 */
package com.telnemex.digitalcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    private MainActivity activity;

    private Dialog openSaveDialog() {
        activity.findViewById(R.id.btnsave).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private String page() {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadData().data;
    }

    private int idOf(String subject) {
        // The lazy .*? stops at the first delete link after the subject, which is that note's own.
        // The subject goes into the regex unescaped.
        Matcher m = Pattern.compile("<b>" + subject + "</b>.*?delete_note\\((\\d+)\\)").matcher(page());
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void savedReadingsAreListedDeletedAndShared() {
        SimulatedPhone.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor orientation = SimulatedPhone.addSensor(Sensor.TYPE_ORIENTATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SimulatedPhone.send(orientation, 90, 0, 0);

        Dialog dialog = openSaveDialog();
        // The proposed subject is "note #" plus a number; DBlib escapes that '#' for the WebView.
        assertTrue(((EditText) dialog.findViewById(R.id.subject)).getText().toString().matches("note #\\d+"));
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
        shadowOf(activity).clickMenuItem(R.id.viewsave);
        assertTrue(page().contains("No saved notes."));
        // The list view hides the save button but keeps its space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnsave).getVisibility());

        activity.findViewById(R.id.gpsButton).performClick();
        for (String subject : new String[]{"first", "second"}) {
            dialog = openSaveDialog();
            ((EditText) dialog.findViewById(R.id.subject)).setText(subject);
            dialog.findViewById(R.id.btn_save).performClick();
            Dialog alert = ShadowDialog.getLatestDialog();
            assertEquals("Saved.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            alert.dismiss();
        }
        shadowOf(activity).clickMenuItem(R.id.viewsave);
        // Notes are ordered by id, so the one saved first comes first.
        assertTrue(page().matches(".*<b>first</b><br>90° East.*<b>second</b><br>90° East.*"));

        MainActivity.WebAppInterface android =
                (MainActivity.WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("Android");
        android.delete_note(idOf("first"));
        // Deleting reloads the page without the note.
        assertFalse(page().contains("first"));

        android.share_note(idOf("second"));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("second", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Sharing sends the subject as EXTRA_SUBJECT and the info as the text, both read back by
        // id.
        assertEquals("90° East", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
