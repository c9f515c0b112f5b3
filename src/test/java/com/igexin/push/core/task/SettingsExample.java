/*
 * Runs under Robolectric as a demonstration rather than a check. It writes two values through
 * f.a().a, once with true and once with false, into a database opened through the application. It
 * then prints every row of the runtime table in id order, decoding each value blob as UTF-8.
 */
package com.igexin.push.core.task;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Not a test: plays the push SDK caller's part and prints the runtime table. See the README. */
@RunWith(RobolectricTestRunner.class)
public class SettingsExample {

    @Test
    public void storeBothSettings() throws Exception {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("push.db", 0, null);
        f.a().a(db, true, "sound on");
        f.a().a(db, false, "sound off");
        try (Cursor rows = db.rawQuery("SELECT id, value FROM runtime ORDER BY id", null)) {
            while (rows.moveToNext()) {
                System.out.println("row " + rows.getInt(0) + ": " + new String(rows.getBlob(1), StandardCharsets.UTF_8));
            }
        }
        db.close();
    }
}
