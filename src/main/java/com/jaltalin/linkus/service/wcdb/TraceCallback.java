/*
 * Hooks WCDB's SQL tracing into the SDK log through LogUtil.
 */
package com.jaltalin.linkus.service.wcdb;

import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteTrace;
import com.jaltalin.linkus.service.log.LogUtil;

/**
 * Logs what WCDB reports about the account's database.
 */
public class TraceCallback implements SQLiteTrace {

    public TraceCallback(DatabaseCallback databaseCallback) {
    }

    @Override
    public void onSQLExecuted(SQLiteDatabase db, String sql, long time) {
        // Each executed statement and its duration become one info line, and LoginTest looks for
        // these in linkus.log.
        LogUtil.i("DB sql=%s time=%dms", sql, time);
    }
}
