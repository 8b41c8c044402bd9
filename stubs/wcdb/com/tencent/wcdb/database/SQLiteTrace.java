/*
 * Stand-in for WCDB (see SQLiteCipherSpec): what the database reports to its trace.
 */
package com.tencent.wcdb.database;

public interface SQLiteTrace {
    void onSQLExecuted(SQLiteDatabase db, String sql, long time);
}
