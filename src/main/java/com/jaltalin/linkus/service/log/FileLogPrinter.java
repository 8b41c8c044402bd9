/*
 * Formats log lines with a timestamp and a combined tag and hands them to a LogWriter. The builder
 * fills in defaults for any unset date, date format, tag, file paths, size and writer. When no
 * writer is supplied, it creates a LogHandler on the looper from LogHandler.obtainLooper and wraps
 * it in a LogThreadWriter. The printer keeps the builder's Date, format and writer, but always
 * uses its own fixed tag. The builder's tag only reaches the LogHandler. println changes the
 * shared Date field in place on every call.
 */
package com.jaltalin.linkus.service.log;

import android.os.Looper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogPrinter implements LogPrinter {
    public static final String lineSeparator = System.getProperty("line.separator");

    public final String tag;
    public final Date date;
    public final LogWriter writer;
    public final SimpleDateFormat dateFormat;

    /**
     * Formats a log line and hands it to the writer.
     *
     * @param level Log level
     * @param tag Log tag
     * @param msg Log content
     */
    @Override
    public void println(int level, String tag, String msg) {
        // A null message fails at once, before any formatting or writing.
        if (msg == null) {
            throw new NullPointerException();
        }

        // Example: with the fixed tag "LINKUS_LOGGER", a caller tag "Net" becomes
        // "LINKUS_LOGGER-Net". An empty caller tag, or one equal to the fixed tag, yields just
        // "LINKUS_LOGGER".
        if (!Preconditions.isEmpty(tag) && !Preconditions.equals(this.tag, tag)) {
            tag = this.tag.concat("-").concat(tag);
        } else {
            tag = this.tag;
        }

        // The same Date object is reset to the current time and then formatted, so no new Date is
        // created per line.
        date.setTime(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder(dateFormat.format(date)).append(" ").append(tag);
        msg = fixInvalidWrap(msg);
        // The finished line is timestamp, space, tag, space, message, with one platform line
        // separator at the end.
        sb.append(" ").append(msg).append(lineSeparator);

        // The writer gets the level and the combined tag along with the whole formatted line.
        writer.log(level, tag, sb.toString());
    }

    /**
     * Replaces every line separator with " \n ".
     *
     * @param s the String
     *
     * @return string
     */
    private String fixInvalidWrap(String s) {
        // A message with no platform separator is returned untouched. The empty-separator check
        // also stops the scan below from looping on zero-length matches.
        if (!s.contains(lineSeparator) || TextUtils.isEmpty(lineSeparator)) {
            return s;
        }

        int len = s.length();
        int sepLen = lineSeparator.length();
        int lastIndex = 0;

        // Each separator is replaced by the three-character " \n ", so the output length is
        // precomputed for the buffer. Example: separator "\n" (length 1) and "a\nb" (length 3)
        // give count 1, so len = 3 - 1*(1-3) = 5, which is the length of "a \n b".
        if (sepLen != 3) {
            int count = 0;
            // count is bumped only after a match, because break skips the ++count, so it ends as
            // the number of separators found.
            for (int i = 0; i != -1; ++count) {
                i = s.indexOf(lineSeparator, lastIndex);
                if (i == -1) {
                    break;
                }
                lastIndex = i + sepLen;
            }
            if (count == 0) {
                return s;
            }

            len -= count * (sepLen - 3);
        }

        int index = s.indexOf(lineSeparator, 0);
        if (index == -1) {
            return s;
        }

        lastIndex = 0;
        StringBuffer sb = new StringBuffer(len);
        // Each pass copies the text before the next separator, appends " \n ", and resumes right
        // after that separator. The tail after the last one is added below.
        for (; index != -1; index = s.indexOf(lineSeparator, lastIndex)) {
            sb.append(s.substring(lastIndex, index));
            sb.append(" \n ");
            lastIndex = index + sepLen;
        }
        sb.append(s.substring(lastIndex, s.length()));
        return sb.toString();
    }

    /**
     * New builder.
     *
     * @return LogPrinterBuilder builder
     */
    public static LogPrinterBuilder newBuilder() {
        return new LogPrinterBuilder();
    }

    /**
     * Instantiates a new File log printer.
     *
     * @param builder LogPrinterBuilder
     */
    public FileLogPrinter(LogPrinterBuilder builder) {
        // A null builder is rejected before any field is read.
        Preconditions.checkNotNull(builder);

        // The tag is fixed here regardless of builder.tag, so every line carries "LINKUS_LOGGER"
        // as its prefix.
        this.tag = "LINKUS_LOGGER";
        this.date = builder.date;
        this.dateFormat = builder.dateFormat;
        this.writer = builder.writer;
    }

    /**
     * Public fields may be set directly; build() replaces only the unset ones (null, empty or
     * zero) with defaults and then constructs the printer.
     */
    public static final class LogPrinterBuilder {
        public int maxSize;

        public String tag;
        public Date date;
        public LogWriter writer;
        public String logPath;
        public String backupPath;
        public SimpleDateFormat dateFormat;

        /**
         * Build log printer.
         *
         * @return FileLogPrinter log printer
         */
        public FileLogPrinter build() {
            if (date == null) {
                date = new Date();
            }
            if (dateFormat == null) {
                // The default format has millisecond precision and a zone offset, with Locale.UK
                // fixing the digits and symbols.
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.UK);
            }
            if (TextUtils.isEmpty(tag)) {
                tag = "";
            }
            if (TextUtils.isEmpty(logPath)) {
                logPath = "/core.log";
            }
            if (TextUtils.isEmpty(backupPath)) {
                backupPath = "/core.log.1";
            }
            // Only zero is replaced, with 10485760 (1024*1024*10); a negative value is passed
            // through to LogHandler as is.
            if (maxSize == 0) {
                maxSize = 1024 * 1024 * 10;
            }
            // The default writer is built from the resolved tag, paths and size, so those defaults
            // must be filled first, as they are above.
            if (writer == null) {
                Looper looper = LogHandler.obtainLooper();
                LogHandler handler = new LogHandler(looper, tag, logPath, backupPath, maxSize);
                writer = new LogThreadWriter(handler);
            }
            return new FileLogPrinter(this);
        }

        public LogPrinterBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }
    }
}
