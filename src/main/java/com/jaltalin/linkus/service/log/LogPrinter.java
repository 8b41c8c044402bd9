/*
 * Sink that LogUtil feeds each level, tag and formatted message.
 */
package com.jaltalin.linkus.service.log;

public interface LogPrinter {
    void println(int level, String tag, String msg);
}
