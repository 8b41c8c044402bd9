/*
 * Stand-in for WCDB (see database.SQLiteCipherSpec): opens plain SQLite through androidx.sqlite's
 * framework helper and hands Room a WCDBDatabase for each handle, keeping the passphrase and
 * cipher settings on it.
 */
package com.tencent.wcdb.room.db;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import com.tencent.wcdb.database.SQLiteCipherSpec;
import com.tencent.wcdb.database.SQLiteDatabase;

public class WCDBOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {
    private byte[] passphrase;
    private SQLiteCipherSpec cipherSpec;
    private boolean writeAheadLogging;
    /**
     * The flag is kept but nothing here reads it, so checkpoints are never made asynchronous,
     * unlike WCDB, where this setting turns that on.
     */
    private boolean asyncCheckpoint;

    public WCDBOpenHelperFactory passphrase(byte[] passphrase) {
        this.passphrase = passphrase;
        return this;
    }

    public WCDBOpenHelperFactory cipherSpec(SQLiteCipherSpec cipherSpec) {
        this.cipherSpec = cipherSpec;
        return this;
    }

    public WCDBOpenHelperFactory writeAheadLoggingEnabled(boolean enabled) {
        this.writeAheadLogging = enabled;
        return this;
    }

    public WCDBOpenHelperFactory asyncCheckpointEnabled(boolean enabled) {
        this.asyncCheckpoint = enabled;
        return this;
    }

    @NonNull
    @Override
    public SupportSQLiteOpenHelper create(@NonNull SupportSQLiteOpenHelper.Configuration configuration) {
        return new Helper(configuration);
    }

    /** Stands between the framework helper and Room's callback, wrapping each handle. */
    private final class Helper extends SupportSQLiteOpenHelper.Callback implements SupportSQLiteOpenHelper {
        private final SupportSQLiteOpenHelper.Callback callback;
        private final SupportSQLiteOpenHelper plain;
        private WCDBDatabase database;

        Helper(SupportSQLiteOpenHelper.Configuration configuration) {
            super(configuration.callback.version);
            callback = configuration.callback;
            plain = new FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration
                    .builder(configuration.context).name(configuration.name).callback(this).build());
            plain.setWriteAheadLoggingEnabled(writeAheadLogging);
        }

        private synchronized WCDBDatabase wrap(SupportSQLiteDatabase db) {
            if (database == null || database.plain != db) {
                database = new WCDBDatabase(db, new SQLiteDatabase(db, passphrase, cipherSpec));
            }
            return database;
        }

        @Override
        public void onConfigure(@NonNull SupportSQLiteDatabase db) {
            callback.onConfigure(wrap(db));
        }

        @Override
        public void onCreate(@NonNull SupportSQLiteDatabase db) {
            callback.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(@NonNull SupportSQLiteDatabase db, int oldVersion, int newVersion) {
            callback.onUpgrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(@NonNull SupportSQLiteDatabase db, int oldVersion, int newVersion) {
            callback.onDowngrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onOpen(@NonNull SupportSQLiteDatabase db) {
            callback.onOpen(wrap(db));
        }

        @Override
        public String getDatabaseName() {
            return plain.getDatabaseName();
        }

        @Override
        public void setWriteAheadLoggingEnabled(boolean enabled) {
            plain.setWriteAheadLoggingEnabled(enabled);
        }

        @NonNull
        @Override
        public SupportSQLiteDatabase getWritableDatabase() {
            return wrap(plain.getWritableDatabase());
        }

        @NonNull
        @Override
        public SupportSQLiteDatabase getReadableDatabase() {
            return wrap(plain.getReadableDatabase());
        }

        @Override
        public void close() {
            plain.close();
        }
    }
}
