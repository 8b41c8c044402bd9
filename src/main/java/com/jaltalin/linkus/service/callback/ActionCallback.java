/*
 * Listener for call-level UI events, raised by YlsCallManager and MissCallState.
 */
package com.jaltalin.linkus.service.callback;

public interface ActionCallback {
    void onDismissPopupView();

    void onFinishCall();

    void onNewCall();

    void onCallWaiting();

    void onMissCallArrive(String callNumber);

    void onMissCallClick();

    void onStopMicroPhoneService();

    void onNotifyAudioChange();
}
