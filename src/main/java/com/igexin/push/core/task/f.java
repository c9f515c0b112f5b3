package com.igexin.push.core.task;

import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;

/** The settings task runner: stores values by id in the runtime table. */
public class f {
    private static final f instance = new f();

    public static f a() {
        return instance;
    }

    /** Writes value under id in the runtime table, replacing an earlier value. */
    public static void a(SQLiteDatabase db, int id, byte[] value) {
        db.execSQL("CREATE TABLE IF NOT EXISTS runtime (id INTEGER PRIMARY KEY, value BLOB)");
        db.execSQL("INSERT OR REPLACE INTO runtime (id, value) VALUES (?, ?)", new Object[] {id, value});
    }

    public static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** Stores value under 50 when enabled, else 49, in one transaction on db. */
    public void a(SQLiteDatabase db, boolean enabled, String value) throws Exception {
        new f$19(this, enabled, value).a(db);
    }
}
