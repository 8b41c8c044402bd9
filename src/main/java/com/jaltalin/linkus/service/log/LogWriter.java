/*
 * Output step receiving one level, tag and message.
 */
package com.jaltalin.linkus.service.log;

public interface LogWriter {
    void log(int level, String tag, String msg);
}
