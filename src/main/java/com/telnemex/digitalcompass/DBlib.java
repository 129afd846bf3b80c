/*
 * Stores notes as rows of one SQLite table and renders them as a page for a WebView. saveInfo
 * inserts a row, and readAllSaveInfo writes every row with links that carry its id. getNote and
 * deleteNote take that id back, to read one column or to remove the row. Each call opens the
 * database through the helper, which creates the table on first use.
 */
package com.telnemex.digitalcompass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * The saved notes: a compass reading (type "C") or a GPS position (type "G"), each under a
 * subject.
 */
public class DBlib extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "digitalcompass.db";
    private static final String TABLE = "notes";

    public DBlib(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses an id, so a link from an older page cannot reach a newer
        // note.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, subject TEXT, type TEXT, info TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveInfo(String subject, String type, String info) {
        ContentValues values = new ContentValues();
        values.put("subject", subject);
        values.put("type", type);
        values.put("info", info);
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * A whole HTML page for the WebView, each note with links that call the "Android" interface
     * of MainActivity.
     */
    public String readAllSaveInfo(Context context) {
        StringBuilder page = new StringBuilder("<html><body>");
        // Oldest note first. The type column is not read, so both kinds of note look alike on the
        // page.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "subject", "info"},
                null, null, null, null, "id");
        // On an empty table the loop does not run, and this message is the whole body.
        if (cursor.getCount() == 0) {
            page.append(html(context.getString(R.string.no_note)));
        }
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            page.append("<p><b>").append(html(cursor.getString(1))).append("</b><br>")
                    .append(html(cursor.getString(2))).append("<br>")
                    .append("<a href=\"javascript:Android.delete_note(").append(id).append(")\">")
                    .append(html(context.getString(R.string.delete))).append("</a> ")
                    .append("<a href=\"javascript:Android.share_note(").append(id).append(")\">")
                    .append(html(context.getString(R.string.share))).append("</a></p>");
        }
        cursor.close();
        return page.append("</body></html>").toString();
    }

    public String getNote(int id, String column) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{column}, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        // An id with no row gives an empty string, not null.
        String value = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return value;
    }

    public void deleteNote(int id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * MainActivity hands the page to WebView.loadData without an encoding, which reads it as
     * URL-encoded: '%' and '#' (as in "note #...") are written as %25 and %23.
     */
    private static String html(String text) {
        // '%' must be replaced before '#', or the %23 written for '#' would become %2523. Example:
        // htmlEncode turns "it's #2" into "it&#39;s #2", and the replacements then make it
        // "it&%2339;s %232".
        return TextUtils.htmlEncode(text).replace("%", "%25").replace("#", "%23");
    }
}
