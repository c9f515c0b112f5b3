package com.igexin.push.a;

import android.database.sqlite.SQLiteDatabase;

/** A database task: a_() runs on the database in d_3. */
public abstract class d {
    protected SQLiteDatabase d_3;

    public abstract void a_() throws Exception;

    /** Runs a_() on db inside one transaction, committed when a_() returns. */
    public final void a(SQLiteDatabase db) throws Exception {
        d_3 = db;
        db.beginTransaction();
        try {
            a_();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
