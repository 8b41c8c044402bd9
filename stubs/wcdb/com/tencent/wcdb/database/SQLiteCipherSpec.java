/*
 * Stand-in for WCDB (com.tencent.wcdb), whose encrypting native library is built for Android only
 * and can't load on this JVM. It keeps the cipher settings, but the database it opens is plain
 * SQLite through androidx.sqlite's framework helper: nothing is encrypted.
 */
package com.tencent.wcdb.database;

public class SQLiteCipherSpec {
    public int pageSize;
    public int version;

    public SQLiteCipherSpec setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public SQLiteCipherSpec setSQLCipherVersion(int version) {
        this.version = version;
        return this;
    }
}
