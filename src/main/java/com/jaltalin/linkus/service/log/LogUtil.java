package com.jaltalin.linkus.service.log;

import android.util.Log;

/**
 * The SDK's log: each line goes to logcat and, once init has been given a printer, to the log
 * file.
 */
public class LogUtil {
    private static final String TAG = "LINKUS_LOGGER";

    private static volatile LogPrinter printer;

    public static void init(LogPrinter logPrinter) {
        printer = logPrinter;
    }

    public static void i(String format, Object... args) {
        print(Log.INFO, String.format(format, args));
    }

    public static void w(String format, Object... args) {
        print(Log.WARN, String.format(format, args));
    }

    public static void e(Throwable throwable, String message) {
        print(Log.ERROR, message + FileLogPrinter.lineSeparator + Log.getStackTraceString(throwable));
    }

    private static void print(int level, String msg) {
        Log.println(level, TAG, msg);
        LogPrinter logPrinter = printer;
        if (logPrinter != null) {
            logPrinter.println(level, TAG, msg);
        }
    }
}
