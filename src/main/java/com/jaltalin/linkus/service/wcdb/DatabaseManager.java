/*
 * Lazily builds and holds one Room database, encrypted through WCDB with SQLCipher settings, in
 * static fields shared app-wide. Callers must set the static context and dbKey before calling
 * getDatabase. The database stays null until the user is logged in. Its file name comes from the
 * login serial number and extension. DatabaseCallback fills sqliteDatabase when Room opens the
 * database.
 */
package com.jaltalin.linkus.service.wcdb;

import android.content.Context;
import android.text.TextUtils;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.tencent.wcdb.database.SQLiteCipherSpec;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.room.db.WCDBOpenHelperFactory;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.service.login.YlsLoginManager;

public class DatabaseManager {

    //数据库密码
    public static String dbKey;

    //数据库连接
    public static AppDatabase database;
    /**
     * Null until DatabaseCallback.onOpen runs for the first opened connection.
     */
    public static SQLiteDatabase sqliteDatabase;

    public static Context context;

    //数据库加密方式，SQLCipher 版本为 3
    public static final SQLiteCipherSpec cipherSpec = new SQLiteCipherSpec()
            .setPageSize(1024)
            .setSQLCipherVersion(3);

    /**
     * volatile so the double-checked read in getInstance sees a fully constructed object.
     */
    public static volatile DatabaseManager instance;


    /**
     * synchronized so concurrent callers cannot build two databases. Once database is non-null, it
     * is returned with no further login check.
     */
    public synchronized AppDatabase getDatabase() {
        if (database == null && YlsLoginManager.getInstance().isLoginEd() && context != null) {
            String sncode = YlsLoginManager.getInstance().getLoginResultVo().getSn();
            String extension = YlsLoginManager.getInstance().getMyExtension();
            LogUtil.w("getDbName sncode=%s", sncode);
            String dbName = null;
            if (!TextUtils.isEmpty(sncode)) {
                // Example: serial "ABC" and extension "1001" give "ABC-1001-yls-linkus"; an empty
                // serial leaves dbName null.
                dbName = sncode + "-" + extension + "-yls-linkus";
            }
            LogUtil.w("DBManager DbName=%s", dbName);
            if (!TextUtils.isEmpty(dbName)) {
                // dbKey.getBytes() needs dbKey set, otherwise this throws before Room is built.
                database = Room.databaseBuilder(context, AppDatabase.class, dbName)
                        //允许在主线程中查询数据
                        .allowMainThreadQueries()
                        // 启用预写式日志
                        .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                        //设置数据库加密秘钥
                        .openHelperFactory(new WCDBOpenHelperFactory()
                                .passphrase(dbKey.getBytes())
                                .cipherSpec(cipherSpec)
                                .writeAheadLoggingEnabled(true)
                                .asyncCheckpointEnabled(true))
                        .addCallback(new DatabaseCallback(this, dbName))
                        .build();
            } else {
                // Only an empty serial number reaches this branch, since the outer condition
                // already required a context. The user is logged out and null is returned.
                LogUtil.w("dbName or context is NULL!!!!");
                if (context != null){
                    YlsLoginManager.getInstance().logoutEnd(context);
                }
            }
        }
        return database;
    }

    /**
     * Double-checked locking: the lock is taken only while instance is still null.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }
}
