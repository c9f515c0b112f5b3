/*
 * Checks against an in-memory database that f.a().a keeps one runtime row per flag: true writes
 * under id 50 and false under id 49. A second true call replaces the earlier id 50 value instead
 * of adding a row.
 */
package com.igexin.push.core.task;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class fTest {

    @Test
    public void settingsTaskWritesTheValueUnder50WhenEnabledAnd49Otherwise() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        f.a().a(db, true, "on");
        f.a().a(db, false, "off");
        f.a().a(db, true, "on again");

        try (Cursor rows = db.rawQuery("SELECT id, value FROM runtime ORDER BY id", null)) {
            // There are three calls but only two rows, so the repeated true call must overwrite,
            // and "on" never survives.
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            assertEquals(49, rows.getInt(0));
            assertEquals("off", new String(rows.getBlob(1), "UTF-8"));
            rows.moveToNext();
            assertEquals(50, rows.getInt(0));
            assertEquals("on again", new String(rows.getBlob(1), "UTF-8"));
        }
    }
}
