/*
 * Runs on the thread from obtainLooper. LogThreadWriter posts each line as a message, and
 * handleMessage appends it and rotates the file. Only one backup exists, so each rotation replaces
 * the previous one.
 */
package com.jaltalin.linkus.service.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Appends each line to the log file; once the file passes maxSize it becomes the backup file and a
 * new log file starts.
 */
public class LogHandler extends Handler {
    private final String tag;
    private final File logFile;
    private final File backupFile;
    private final int maxSize;

    public LogHandler(Looper looper, String tag, String logPath, String backupPath, int maxSize) {
        super(looper);
        this.tag = tag;
        this.logFile = new File(logPath);
        this.backupFile = new File(backupPath);
        this.maxSize = maxSize;
    }

    /**
     * Each call starts a new thread named LinkusLog and returns its looper.
     */
    public static Looper obtainLooper() {
        HandlerThread thread = new HandlerThread("LinkusLog");
        thread.start();
        return thread.getLooper();
    }

    @Override
    public void handleMessage(Message msg) {
        // Opens the file in append mode for each message, so nothing stays open between lines; a
        // failed write returns before the size check.
        try (Writer writer = new FileWriter(logFile, true)) {
            writer.write((String) msg.obj);
        } catch (IOException e) {
            Log.e(tag, "log write failed", e);
            return;
        }
        // Checked after the write, so the file may pass maxSize by one line; the next write
        // creates a fresh log file.
        if (logFile.length() > maxSize) {
            try {
                Files.move(logFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Log.e(tag, "log backup failed", e);
            }
        }
    }
}
