/*
 * Stand-in for WCDB (see SQLiteCipherSpec): the raw database handle. It keeps the passphrase and
 * cipher spec it was opened with, but the file under it is plain SQLite.
 */
package com.tencent.wcdb.database;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

public class SQLiteDatabase {
    private final SupportSQLiteDatabase plain;
    public final byte[] passphrase;
    public final SQLiteCipherSpec cipherSpec;
    private volatile SQLiteTrace trace;

    public SQLiteDatabase(SupportSQLiteDatabase plain, byte[] passphrase, SQLiteCipherSpec cipherSpec) {
        this.plain = plain;
        this.passphrase = passphrase;
        this.cipherSpec = cipherSpec;
    }

    public void setTraceCallback(SQLiteTrace callback) {
        trace = callback;
    }

    public void onExecuted(String sql, long time) {
        SQLiteTrace callback = trace;
        if (callback != null) {
            callback.onSQLExecuted(this, sql, time);
        }
    }

    public String getPath() {
        return plain.getPath();
    }

    public Cursor query(String sql) {
        return plain.query(sql);
    }
}
