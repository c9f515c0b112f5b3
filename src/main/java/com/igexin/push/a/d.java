package com.igexin.push.a;

import android.database.sqlite.SQLiteDatabase;

/** A database task: a_() runs on the database in db. */
public abstract class d {
    protected SQLiteDatabase db;

    public abstract void a_() throws Exception;

    /** Runs a_() on db inside one transaction, committed when a_() returns. */
    public final void a(SQLiteDatabase db) throws Exception {
        this.db = db;
        db.beginTransaction();
        try {
            a_();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
