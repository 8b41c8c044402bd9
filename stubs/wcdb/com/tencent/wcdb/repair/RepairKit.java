/*
 * Stand-in for WCDB (see SQLiteCipherSpec): saves the schema backup that a repair would start from.
 * It can't encrypt, so the backup is plain text and the key is not used.
 */
package com.tencent.wcdb.repair;

import android.database.Cursor;

import com.tencent.wcdb.database.SQLiteDatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class RepairKit {

    public static class MasterInfo {

        /**
         * Writes one line per sqlite_master row. A relative path lands beside the database file.
         */
        public static boolean save(SQLiteDatabase db, String path, byte[] key) {
            File file = new File(path);
            if (!file.isAbsolute()) {
                file = new File(new File(db.getPath()).getParentFile(), path);
            }
            try (Cursor cursor = db.query("SELECT type, name, tbl_name, sql FROM sqlite_master");
                 Writer writer = new FileWriter(file)) {
                while (cursor.moveToNext()) {
                    writer.write(cursor.getString(0) + "\t" + cursor.getString(1) + "\t"
                            + cursor.getString(2) + "\t" + cursor.getString(3) + "\n");
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
