/*
 * Stand-in for WCDB (see database.SQLiteCipherSpec): the handle Room works on. Every call goes to
 * the plain framework database; executed SQL is reported to the inner database's trace.
 */
package com.tencent.wcdb.room.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.util.Pair;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.tencent.wcdb.database.SQLiteDatabase;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class WCDBDatabase implements SupportSQLiteDatabase {
    final SupportSQLiteDatabase plain;
    private final SQLiteDatabase inner;

    WCDBDatabase(SupportSQLiteDatabase plain, SQLiteDatabase inner) {
        this.plain = plain;
        this.inner = inner;
    }

    public SQLiteDatabase getInnerDatabase() {
        return inner;
    }

    private <T> T traced(String sql, long start, T result) {
        inner.onExecuted(sql, SystemClock.uptimeMillis() - start);
        return result;
    }

    @Override public void execSQL(String sql) {
        long start = SystemClock.uptimeMillis();
        plain.execSQL(sql);
        traced(sql, start, null);
    }

    @Override public void execSQL(String sql, Object[] bindArgs) {
        long start = SystemClock.uptimeMillis();
        plain.execSQL(sql, bindArgs);
        traced(sql, start, null);
    }

    @Override public Cursor query(String query) {
        return traced(query, SystemClock.uptimeMillis(), plain.query(query));
    }

    @Override public Cursor query(String query, Object[] bindArgs) {
        return traced(query, SystemClock.uptimeMillis(), plain.query(query, bindArgs));
    }

    @Override public Cursor query(SupportSQLiteQuery query) {
        return traced(query.getSql(), SystemClock.uptimeMillis(), plain.query(query));
    }

    @Override public Cursor query(SupportSQLiteQuery query, CancellationSignal signal) {
        return traced(query.getSql(), SystemClock.uptimeMillis(), plain.query(query, signal));
    }

    /**
     * Statements compiled here run on the plain database and never reach the inner database's
     * trace, so SQL that Room runs through compiled statements goes unreported, unlike WCDB, whose
     * trace also reports statements that run this way.
     */
    @Override public SupportSQLiteStatement compileStatement(String sql) { return plain.compileStatement(sql); }
    @Override public void beginTransaction() { plain.beginTransaction(); }
    @Override public void beginTransactionNonExclusive() { plain.beginTransactionNonExclusive(); }
    @Override public void beginTransactionWithListener(SQLiteTransactionListener l) { plain.beginTransactionWithListener(l); }
    @Override public void beginTransactionWithListenerNonExclusive(SQLiteTransactionListener l) { plain.beginTransactionWithListenerNonExclusive(l); }
    @Override public void endTransaction() { plain.endTransaction(); }
    @Override public void setTransactionSuccessful() { plain.setTransactionSuccessful(); }
    @Override public boolean inTransaction() { return plain.inTransaction(); }
    @Override public boolean isDbLockedByCurrentThread() { return plain.isDbLockedByCurrentThread(); }
    @Override public boolean yieldIfContendedSafely() { return plain.yieldIfContendedSafely(); }
    @Override public boolean yieldIfContendedSafely(long sleepAfterYieldDelay) { return plain.yieldIfContendedSafely(sleepAfterYieldDelay); }
    @Override public int getVersion() { return plain.getVersion(); }
    @Override public void setVersion(int version) { plain.setVersion(version); }
    @Override public long getMaximumSize() { return plain.getMaximumSize(); }
    @Override public long setMaximumSize(long numBytes) { return plain.setMaximumSize(numBytes); }
    @Override public long getPageSize() { return plain.getPageSize(); }
    @Override public void setPageSize(long numBytes) { plain.setPageSize(numBytes); }
    /**
     * Insert, delete, update and the transaction calls above go straight to the plain database and
     * are not traced either, unlike WCDB, which reports the SQL they execute.
     */
    @Override public long insert(String table, int conflict, ContentValues values) { return plain.insert(table, conflict, values); }
    @Override public int delete(String table, String where, Object[] args) { return plain.delete(table, where, args); }
    @Override public int update(String table, int conflict, ContentValues values, String where, Object[] args) { return plain.update(table, conflict, values, where, args); }
    @Override public boolean isReadOnly() { return plain.isReadOnly(); }
    @Override public boolean isOpen() { return plain.isOpen(); }
    @Override public boolean needUpgrade(int newVersion) { return plain.needUpgrade(newVersion); }
    @Override public String getPath() { return plain.getPath(); }
    @Override public void setLocale(Locale locale) { plain.setLocale(locale); }
    @Override public void setMaxSqlCacheSize(int cacheSize) { plain.setMaxSqlCacheSize(cacheSize); }
    @Override public void setForeignKeyConstraintsEnabled(boolean enabled) { plain.setForeignKeyConstraintsEnabled(enabled); }
    @Override public boolean enableWriteAheadLogging() { return plain.enableWriteAheadLogging(); }
    @Override public void disableWriteAheadLogging() { plain.disableWriteAheadLogging(); }
    @Override public boolean isWriteAheadLoggingEnabled() { return plain.isWriteAheadLoggingEnabled(); }
    @Override public List<Pair<String, String>> getAttachedDbs() { return plain.getAttachedDbs(); }
    @Override public boolean isDatabaseIntegrityOk() { return plain.isDatabaseIntegrityOk(); }
    @Override public void close() throws IOException { plain.close(); }
}
