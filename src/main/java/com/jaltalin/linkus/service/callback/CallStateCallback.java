/*
 * Listener for per-call updates: state snapshots, network level, connection and recording changes.
 */
package com.jaltalin.linkus.service.callback;

import com.jaltalin.linkus.service.call.vo.CallStateVo;

public interface CallStateCallback {
    void onCallStateChange(CallStateVo callStateVo);

    void onNetWorkLevelChange(int callId, int networkLevel);

    void onConnectChange();

    void onRecordChange(boolean isRecording);
}
