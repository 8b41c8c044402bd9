/*
 * Loads four native libraries when the class is first initialized, declares the native SDK entry
 * points, and handles SDK events that arrive as a numeric code with an untyped payload.
 * onSdkEventCode handles some codes on the calling thread, such as disconnects, kick-outs and
 * conference status. Heavier work is wrapped in a FutureTask and passed to ThreadPoolManager:
 * reconnect, SIP password change, CDR sync and record control go to the SDK queue, and
 * recording-call status goes to the call queue. Each queued task clears its own queue's list in a
 * finally block. The state these handlers read and change is held by the login, call, conference
 * and base manager singletons.
 */
package com.jaltalin.linkus.nativecode;

import android.content.Context;
import android.text.TextUtils;

import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.base.vo.ResultVo;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.callState.MissCallState;
import com.jaltalin.linkus.service.call.vo.CallStateVo;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.call.vo.LoginResultVo;
import com.jaltalin.linkus.service.call.vo.MissCallVo;
import com.jaltalin.linkus.service.callback.CallStateCallback;
import com.jaltalin.linkus.service.callback.SdkCallback;
import com.jaltalin.linkus.service.conference.YlsConferenceManager;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.jaltalin.linkus.utils.SPUtil;
import com.jaltalin.linkus.utils.ThreadPoolManager;

import java.util.Objects;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class YlsBase {
    static {
        // Loading happens once, at class initialization, so it runs before any native method below
        // can be called; a library that cannot be found throws UnsatisfiedLinkError and the class
        // fails to initialize.
        System.loadLibrary("iconv"); // 字符转换库
        System.loadLibrary("xml2"); // xml库
        System.loadLibrary("webrtc");
        System.loadLibrary("ylsdk"); // sdk库
    }

    /**
     * 回调函数，sdk处理业务产生的事件，通过本函数返回到系统层（Java层）
     */
    public static void onSdkEventCode(Object context, int eventCode, int reason, Object data) {
        LogUtil.i("onSdkEventCode:%d", eventCode);
        // The context object is cast without a check, so a payload owner that is not a Context
        // throws ClassCastException before any case runs.
        final Context finalContext = (Context) context;
        switch (eventCode) {
            // All these codes take the same path: the login manager's kickOut, which also receives
            // the code so it can tell them apart.
            case 1005:
            case 1008:
            case 1009:
            case 1010:
            case 1011:
            case 2024:
            case 4001:
            case 4002:
            case 4003:
            case 4011:
            case 4012:
            case 20008:
            case 20014:
            case 20083:
            case 20093:
            case 20153:
            case 20154:
            case 20162:
                YlsLoginManager.getInstance().kickOut(finalContext, eventCode);
                break;
            case 1002:
                LogUtil.w("==============reconnectSuccess===============");
                // Reconnect work runs later on the SDK event queue rather than on the calling
                // thread, and the finally block clears the SDK list whether the steps succeed or
                // throw.
                FutureTask reconnectTask = new FutureTask(() -> {
                    try {
                        // Nothing is restored unless a login has completed; otherwise only a
                        // warning is logged.
                        if (YlsLoginManager.getInstance().isLoginEd()) {
                            YlsLoginManager.getInstance().setConnected(true);
                            // The call-waiting preference defaults to true when it was never
                            // saved, and it is reapplied to the call manager after each reconnect.
                            boolean callWaiting = (boolean)SPUtil.getParam(finalContext, "setting_call_waiting", true);
                            YlsCallManager.getInstance().setSupportCallWaiting(finalContext, callWaiting);
                            SdkCallback sdkCallback = YlsBaseManager.getInstance().getSdkCallback();
                            if (sdkCallback != null) {
                                sdkCallback.onReconnectSuccess();
                            }

                            // Here the payload must be a String token; any other type throws
                            // ClassCastException, which the catch below logs, and the remaining
                            // steps are skipped.
                            String token = (String) data;
                            YlsLoginManager.getInstance().handlerLoginResult(finalContext, token);
                            YlsCallManager.getInstance().registerSip();
                            // Passes time 0, unlike the 21001 case below, which passes the
                            // timestamp taken from the event payload.
                            syncCdr(0);
                            YlsBaseManager.getInstance().syncRecordStatus();
                            YlsConferenceManager.getInstance().checkConferenceException();
                            YlsConferenceManager.getInstance().updateAllConferenceStatusInThread();
                        } else {
                            LogUtil.w("reconnectSuccess not loginEd!");
                        }
                    } catch (Exception e) {
                        LogUtil.e(e, "reconnectSuccess");
                    } finally {
                        ThreadPoolManager.getInstance().clearSdkList();
                    }

                    // A FutureTask needs a Callable result, and this task always returns null.
                    return null;
                });
                ThreadPoolManager.getInstance().handlerSdkEvent(reconnectTask);

                break;
            case 1001:
                // A disconnect only clears the connected flag, synchronously; restoring state
                // waits for code 1002.
                YlsLoginManager.getInstance().setConnected(false);
                break;

            case 20047:
                handleRecordControl(data);
                break;

            case 20048:
                handleRecordingCallStatus(data);
                break;

            case 3001:
                try {
                    // Parsing happens on the calling thread. optString and optInt return "" and 0
                    // for missing keys, so a payload with no status reaches conferenceStatusChange
                    // as 0, while malformed JSON only prints a stack trace.
                    String conferenceContent = (String) data;
                    JSONObject conferenceJson = new JSONObject(conferenceContent);
                    String conferenceId = conferenceJson.optString("conferenceId");
                    String selfNo = conferenceJson.optString("number");
                    int evt = conferenceJson.optInt("status");
                    YlsConferenceManager.getInstance().conferenceStatusChange(finalContext, conferenceId, selfNo, evt);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 2012:
                // This follows the same queued pattern as reconnect, but it only re-handles the
                // login result with the new token and registers SIP again.
                FutureTask sipPasswordChangeTask = new FutureTask(() -> {
                    try {
                        if (YlsLoginManager.getInstance().isLoginEd()) {
                            String token = (String) data;
                            YlsLoginManager.getInstance().handlerLoginResult(finalContext, token);
                            YlsCallManager.getInstance().registerSip();
                        } else {
                            LogUtil.w("sipPassword change not loginEd!");
                        }
                    } catch (Exception e) {
                        LogUtil.e(e, "sipPassword change");
                    } finally {
                        ThreadPoolManager.getInstance().clearSdkList();
                    }

                    return null;
                });
                ThreadPoolManager.getInstance().handlerSdkEvent(sipPasswordChangeTask);
                break;

            case 20007:
                String json = (String) data;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String extNum = jsonObject.optString("ext_num");
                    LoginResultVo loginResultVo = YlsLoginManager.getInstance().getLoginResultVo();
                    // The kick-out is skipped only when a login result exists and its user name
                    // differs from ext_num. For example, ext_num "200" with user name "201"
                    // returns at once, while "200" with "200", or no login result at all, reaches
                    // kickOut.
                    if (loginResultVo != null && !Objects.equals(extNum, loginResultVo.getUserName())) {
                        return;
                    }

                    YlsLoginManager.getInstance().kickOut(finalContext, eventCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 21001:
                String cdrContent = (String) data;
                try {
                    JSONObject jsonObject = new JSONObject(cdrContent);
                    // getJSONObject throws when personal_cdr is absent, so the sync is skipped. A
                    // missing timestamp instead gives 0, the same value the reconnect path passes.
                    JSONObject pSeriesCdr = jsonObject.getJSONObject("personal_cdr");
                    int time = pSeriesCdr.optInt("timestamp");

                    syncCdr(time);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * These native methods are bound through the libraries loaded above, and their int results are
     * returned to callers unchecked.
     */
    public static native int startEventListener(Object context);

    public static native ResultVo getCallRecordStatus();

    public static void syncCdr(int time) {
        // The blocking CDR sync runs on the SDK queue and returns a count. The callback gets that
        // count one second later, and only when a callback is registered.
        FutureTask futureTask = new FutureTask(() -> {
            try {
                LogUtil.w("==============syncCdr===============");
                int count = YlsCall.syncPSeriesCdrBlock(time);
                SdkCallback sdkCallback = YlsBaseManager.getInstance().getSdkCallback();
                if (sdkCallback != null) {
                    // The one-second sleep happens on the worker thread running this task, not on
                    // the thread that called syncCdr.
                    Thread.sleep(1000);
                    sdkCallback.onCdrChange(count);
                }
            } catch (Exception e) {
                LogUtil.e(e, "syncCdr");
            } finally {
                ThreadPoolManager.getInstance().clearSdkList();
            }

            return null;
        });
        ThreadPoolManager.getInstance().handlerSdkEvent(futureTask);
    }

    public static void handleRecordControl(Object data) {
        // Maps enb_ctl_record 1 to "yes" and 2 to "start"; any other value, including a missing
        // key read as 0, stays "no". Only when enb_view_record is present does view become "yes"
        // for 1 or "no" otherwise; when it is absent it is "". For example, {"enb_ctl_record":2}
        // gives "start" and "".
        FutureTask futureTask = new FutureTask(() -> {
            try {
                String respJson = (String) data;
                // A null or empty payload returns early, and the finally block still clears the
                // SDK list.
                if (TextUtils.isEmpty(respJson)) {
                    return null;
                }
                JSONObject jsonObject = new JSONObject(respJson);
                String autoRecord = "no";
                int enb_ctl_record = jsonObject.optInt("enb_ctl_record");
                switch (enb_ctl_record) {
                    case 1:
                        autoRecord = "yes";
                        break;
                    case 2:
                        autoRecord = "start";
                        break;
                }

                String viewRecord = "";
                if (jsonObject.has("enb_view_record")) {
                    int enb_view_record = jsonObject.optInt("enb_view_record");
                    viewRecord = enb_view_record == 1 ? "yes" : "no";
                }

                LoginResultVo loginResultVo = YlsLoginManager.getInstance().getLoginResultVo();
                // Without a login result, the parsed values are dropped.
                if (loginResultVo != null) {
                    loginResultVo.setCtlRecord(autoRecord);
                    loginResultVo.setViewRecord(viewRecord);
                }
            } catch (Exception e) {
                LogUtil.e(e, "handlerRecordControl");
            } finally {
                ThreadPoolManager.getInstance().clearSdkList();
            }

            return null;
        });
        ThreadPoolManager.getInstance().handlerSdkEvent(futureTask);
    }

    public static native int setPushInfo(String pn_provider, String pn_param, int pn_prid);

    public static native String encrypt(String key);

    public static native String decrypt(byte[] key);

    public static native void setSdkAndSipLog(String sdkLogPath, String sipLogPath);

    public static native int initAppInfo(String appId, String appKey, byte[] sipServer, String version, int webPort, byte[] certFileStr);

    public static native void setProjectPath(String path);

    public static native void setFileFolder(String path);

    public static native int noiseSetting(int noiseSuppressionLevel);

    public static native int echoSetting(int echoCancellation, int echoCancellationLevel);

    public static native int agcSetting(int agc);

    public static void onMissCallStatus(Object context, String callerName, String callerNum, String seen, long incomeTime, String callId) {
        Context finalContext = (Context) context;
        // Only the exact, case-sensitive string "yes" sets the flag to 1; null, "YES" or any other
        // value gives 0.
        boolean isSeen = "yes".equals(seen);
        int seenFlag = isSeen ? 1 : 0;

        MissCallVo missCallVo = new MissCallVo(finalContext, seenFlag, incomeTime, callerNum, callerName, callId, 0, "");
        MissCallState missCallState = new MissCallState();
        // The missed call is passed straight to the call manager on the calling thread, paired
        // with a new MissCallState, rather than queued.
        YlsCallManager.getInstance().request(missCallVo, missCallState);
    }

    public static void handleRecordingCallStatus(Object data) {
        // This handler uses the call queue and clearCallList rather than the SDK queue and list
        // used by the other handlers.
        FutureTask futureTask = new FutureTask(() -> {
            try {
                String json = (String) data;
                LogUtil.w("===============doRecordingCallStatus=================");
                if (TextUtils.isEmpty(json)) {
                    return null;
                }

                // The in-call check runs when the task executes, not when it is queued, so a call
                // that ended in between causes the event to be ignored.
                if (!YlsCallManager.getInstance().isInCall()) {
                    return null;
                }

                LogUtil.w("doRecordingCallStatus json=%s", json);
                JSONObject liveRecord = new JSONObject(json);
                // The record status is converted from the JSON first, so the CallStateVo built
                // from the first call reflects the new recording state.
                YlsCallManager.getInstance().convertRecordStatus(liveRecord);
                InCallVo inCallVo = YlsCallManager.getInstance().getFirstCall();
                CallStateCallback callStateCallback = YlsCallManager.getInstance().getCallStateCallback();
                if (callStateCallback != null) {
                    callStateCallback.onCallStateChange(new CallStateVo(inCallVo));
                }
            } catch (Exception e) {
                LogUtil.e(e, "doRecordingCallStatus");
            } finally {
                ThreadPoolManager.getInstance().clearCallList();
            }

            return null;
        });
        ThreadPoolManager.getInstance().handlerCall(futureTask);
    }
}
