package com.jaltalin.linkus.service.log;

import android.os.Message;

/**
 * Hands each formatted line to the LogHandler, which writes it on its own looper.
 */
public class LogThreadWriter implements LogWriter {
    private final LogHandler handler;

    public LogThreadWriter(LogHandler handler) {
        this.handler = handler;
    }

    @Override
    public void log(int level, String tag, String msg) {
        Message.obtain(handler, level, msg).sendToTarget();
    }
}
