/*
 * Process-wide SDK events: logout with its code, record count changes, reconnect.
 */
package com.jaltalin.linkus.service.callback;

public interface SdkCallback {
    void onLogout(int errCode);

    void onCdrChange(int count);

    void onReconnectSuccess();
}
