/*
 * Tests FileLogPrinter's size-based roll to a backup file, and the form LogUtil gives a message
 * that contains a line break.
 */
package com.jaltalin.linkus.service.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.jaltalin.linkus.utils.SdkFixture;

import java.io.File;

import org.junit.Test;

public class LogTest extends SdkFixture {

    @Test
    public void fileRollsToTheBackupPastMaxSize() {
        File log = new File(app.getFilesDir(), "roll.log");
        File backup = new File(app.getFilesDir(), "roll.log.1");
        FileLogPrinter.LogPrinterBuilder builder = FileLogPrinter.newBuilder();
        builder.logPath = log.getPath();
        builder.backupPath = backup.getPath();
        // 80 bytes holds the first two lines. Writing the third rolls them into roll.log.1 and
        // leaves the third alone in roll.log.
        builder.maxSize = 80;
        FileLogPrinter printer = builder.build();
        // An empty tag prints as LINKUS_LOGGER, "net" as LINKUS_LOGGER-net, and LINKUS_LOGGER
        // stays unchanged.
        printer.println(Log.INFO, "", "first");
        printer.println(Log.INFO, "net", "second");
        printer.println(Log.INFO, "LINKUS_LOGGER", "third");
        await(() -> read(log).contains("third"));
        String rolled = read(backup);
        assertTrue(rolled.contains(" LINKUS_LOGGER first\n") && rolled.contains(" LINKUS_LOGGER-net second\n"));
        assertEquals(1, read(log).split("\n").length);
        assertTrue(read(log).endsWith(" LINKUS_LOGGER third\n"));
    }

    @Test
    public void lineBreaksInAMessageComeOutEscaped() {
        login("secret");
        // %n is formatted into a line break, which reaches linkus.log with a space on either side.
        LogUtil.w("one%ntwo");
        await(() -> read(new File(app.getFilesDir(), "linkus.log")).contains(" LINKUS_LOGGER one \n two\n"));
    }
}
