/*
 * A Room callback for WCDB-backed databases. On creation it saves master info under dbName +
 * "-mbak", encrypted with DatabaseManager.dbKey. On open it publishes the inner WCDB database in
 * DatabaseManager.sqliteDatabase and attaches a TraceCallback. The DatabaseManager argument is not
 * kept.
 */
package com.jaltalin.linkus.service.wcdb;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.repair.RepairKit;
import com.tencent.wcdb.room.db.WCDBDatabase;
import com.jaltalin.linkus.service.log.LogUtil;

public class DatabaseCallback extends RoomDatabase.Callback{

    private final String dbName;


    public DatabaseCallback(DatabaseManager databaseManager, String dbName) {
        this.dbName = dbName;
    }

    @Override
    public void onCreate(@NonNull SupportSQLiteDatabase db) {
        super.onCreate(db);
        LogUtil.w("DBManager onCreate");
        // The cast requires the Room helper to be WCDB's, as set up by WCDBOpenHelperFactory in
        // DatabaseManager.
        SQLiteDatabase sqLiteDatabase = ((WCDBDatabase) db).getInnerDatabase();
        // DatabaseManager.dbKey must be non-null here; its bytes use the platform default charset,
        // matching the passphrase given to the open helper.
        RepairKit.MasterInfo.save(sqLiteDatabase, dbName + "-mbak", DatabaseManager.dbKey.getBytes());
    }

    @Override
    public void onOpen(@NonNull SupportSQLiteDatabase db) {
        // super.onOpen is not called; every open overwrites the shared static handle.
        DatabaseManager.sqliteDatabase = ((WCDBDatabase) db).getInnerDatabase();
        DatabaseManager.sqliteDatabase.setTraceCallback(new TraceCallback(this));
    }

    @Override
    public void onDestructiveMigration(@NonNull SupportSQLiteDatabase db) {
        LogUtil.w("DBManager onDestructiveMigration");
        super.onDestructiveMigration(db);
    }

}
