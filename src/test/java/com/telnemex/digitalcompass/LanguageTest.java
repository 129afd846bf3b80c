/*
 * Checks the language picker: a menu item opens a dialog whose ListView lists the languages, and
 * clicking one finishes MainActivity and starts it again. pick() follows that restart by building
 * a new activity from the intent the old one started, so each check reads freshly inflated labels
 * and title. The "default_lang" extra of that intent decides which language heads the list, and
 * the second test sets it directly.
 */
package com.telnemex.digitalcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    private static ListView openLanguageList(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_item_language);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.listlang);
    }

    /** Picks the label, then starts the screen as the restart that it asks for. */
    private static MainActivity pick(MainActivity activity, String label) {
        ListView list = openLanguageList(activity);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(label)) {
                // The view may be null here; position and id are both the row index.
                list.performItemClick(null, i, i);
            }
        }
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // The extra still carries the first-launch language, not the one picked.
        assertEquals("en", restart.getStringExtra("default_lang"));
        return Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    }

    private static String saveLabel(MainActivity activity) {
        return ((Button) activity.findViewById(R.id.btnsave)).getText().toString();
    }

    @Test
    public void pickedLanguagesShowInTurn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("English", openLanguageList(activity).getItemAtPosition(0));

        activity = pick(activity, "Español");
        // The pick is applied as the process-wide default locale.
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("Guardar", saveLabel(activity));
        assertEquals("Brújula Digital", activity.getSupportActionBar().getTitle());

        activity = pick(activity, "P\u0443\u0441\u0441\u043a\u0438\u0439");
        assertEquals("Сохранить", saveLabel(activity));
    }

    @Test
    public void listStartsWithTheFirstLaunchLanguage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("default_lang", "vi");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // With "vi" as the first-launch language, Vietnamese heads the list instead of English.
        assertEquals("Tiếng Việt", openLanguageList(activity).getItemAtPosition(0));
    }
}
