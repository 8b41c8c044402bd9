package com.jaltalin.linkus.nativecode;

import com.jaltalin.linkus.service.base.vo.ResultVo;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.RegisterSipVo;
import com.jaltalin.linkus.service.callback.CallStateCallback;

/**
 * Static bridge to the native SDK for login, SIP and calls. The libraries are loaded by YlsBase.
 * Call states shared with the core: 1 dialing, 2 incoming, 5 answered, 6 terminated.
 */
public class YlsCall {

    /**
     * Blocking login. Code 0 carries the login-result JSON as data; any other code is the failure.
     */
    public static native ResultVo login(String user, String password, String server, int port, String bakServer, int bakPort);

    /**
     * Logs in again from the cached login info; the result arrives as event 1002.
     */
    public static native int cacheLogin(int netType);

    public static native int registerSip(boolean register, RegisterSipVo registerSipVo);

    public static native int makeCall(String number, boolean network);

    public static native int hangUp(int callId);

    public static native int setCallWaiting(boolean enable);

    public static native int logout();

    /**
     * Blocking. Returns how many call records are newer than time (seconds).
     */
    public static native int syncPSeriesCdrBlock(int time);

    public static native int handleIpChange();

    /**
     * 回调函数，sdk通话状态变化时调用
     */
    public static void onCallStateChange(int callId, int status, int statusCode, String number, boolean callOut) {
        YlsCallManager.getInstance().onCallStateChange(callId, status, statusCode, number, callOut);
    }

    /**
     * 回调函数，sdk通话网络质量变化时调用
     */
    public static void onNetWorkLevelChange(int callId, int networkLevel) {
        CallStateCallback callStateCallback = YlsCallManager.getInstance().getCallStateCallback();
        if (callStateCallback != null) {
            callStateCallback.onNetWorkLevelChange(callId, networkLevel);
        }
    }
}
