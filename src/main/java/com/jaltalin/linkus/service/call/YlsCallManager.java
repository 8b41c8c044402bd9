/*
 * Wraps the native call functions and keeps an ordered list of live calls, driven by the core's
 * state callbacks. onCallStateChange updates or creates the matching InCallVo under the manager's
 * lock. Outside the lock, it then hands CallStateCallback a CallStateVo and sends ActionCallback
 * the new-call, waiting and finish signals. The list and all its accessors synchronize on the
 * manager instance, while both callbacks are volatile fields read once into locals.
 */
package com.jaltalin.linkus.service.call;

import android.content.Context;

import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.base.ConnectionUtils;
import com.jaltalin.linkus.service.call.callState.MissCallState;
import com.jaltalin.linkus.service.call.vo.CallStateVo;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.call.vo.LoginResultVo;
import com.jaltalin.linkus.service.call.vo.MissCallVo;
import com.jaltalin.linkus.service.call.vo.RegisterSipVo;
import com.jaltalin.linkus.service.callback.ActionCallback;
import com.jaltalin.linkus.service.callback.CallStateCallback;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.jaltalin.linkus.utils.SPUtil;

import org.json.JSONObject;

import java.util.LinkedList;

/**
 * Places and hangs up calls through the native core and keeps the call list in step with the
 * states the core reports.
 */
public class YlsCallManager {
    private static volatile YlsCallManager instance;

    private volatile CallStateCallback callStateCallback;
    private volatile ActionCallback actionCallback;
    /**
     * Guarded by this. Entries are kept in arrival order, so getFirstCall returns the oldest live
     * call.
     */
    private LinkedList<InCallVo> callList = new LinkedList<>();

    public static YlsCallManager getInstance() {
        if (instance == null) {
            synchronized (YlsCallManager.class) {
                if (instance == null) {
                    instance = new YlsCallManager();
                }
            }
        }
        return instance;
    }

    public CallStateCallback getCallStateCallback() {
        return callStateCallback;
    }

    public void setCallStateCallback(CallStateCallback callStateCallback) {
        this.callStateCallback = callStateCallback;
    }

    public ActionCallback getActionCallback() {
        return actionCallback;
    }

    public void setActionCallback(ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    /**
     * Kept as "setting_call_waiting", which is applied again after a reconnect.
     */
    public void setSupportCallWaiting(Context context, boolean support) {
        SPUtil.setParam(context, "setting_call_waiting", support);
        YlsCall.setCallWaiting(support);
    }

    /**
     * Registers with the SIP details of the current login result; does nothing without one.
     */
    public void registerSip() {
        LoginResultVo loginResultVo = YlsLoginManager.getInstance().getLoginResultVo();
        if (loginResultVo != null) {
            registerSip(true, new RegisterSipVo(loginResultVo));
        }
    }

    /**
     * On code 0, a register stamps the current time and an unregister clears the stamp to 0, which
     * ConnectionUtils.isRegister reads. Any other code leaves the old stamp.
     */
    public void registerSip(boolean register, RegisterSipVo registerSipVo) {
        int code = YlsCall.registerSip(register, registerSipVo);
        LogUtil.i("registerSip register=%b code=%d", register, code);
        if (code == 0) {
            ConnectionUtils.setRegisterTime(register ? System.currentTimeMillis() : 0);
        }
    }

    /**
     * Only logs the core's code; the call joins callList when the core reports its first state.
     */
    public void makeNewCall(String number, boolean network) {
        int code = YlsCall.makeCall(number, network);
        LogUtil.i("makeNewCall number=%s network=%b code=%d", number, network, code);
    }

    public void hangUpCall(Context context, int callId) {
        int code = YlsCall.hangUp(callId);
        LogUtil.i("hangUpCall callId=%d code=%d", callId, code);
    }

    public synchronized int[] getCallIdArrays() {
        return callList.stream().mapToInt(InCallVo::getCallId).toArray();
    }

    /**
     * Returns a copy, so callers can iterate without the lock while state events edit the list;
     * the InCallVo entries themselves are shared.
     */
    public synchronized LinkedList<InCallVo> getCallList() {
        return new LinkedList<>(callList);
    }

    public synchronized void setCallList(LinkedList<InCallVo> callList) {
        this.callList = callList;
    }

    public synchronized InCallVo getFirstCall() {
        return callList.peekFirst();
    }

    public synchronized boolean isInCall() {
        return !callList.isEmpty();
    }

    /**
     * Sets the record state of the call that {"callId","recording"} names and reports a change.
     */
    public void convertRecordStatus(JSONObject liveRecord) {
        int callId = liveRecord.optInt("callId", -1);
        boolean recording = liveRecord.optBoolean("recording");
        InCallVo changed = null;
        synchronized (this) {
            for (InCallVo inCallVo : callList) {
                if (inCallVo.getCallId() == callId && inCallVo.isRecording() != recording) {
                    inCallVo.setRecording(recording);
                    changed = inCallVo;
                }
            }
        }
        // Called outside the lock, and only when some entry actually changed its flag.
        CallStateCallback callback = callStateCallback;
        if (changed != null && callback != null) {
            callback.onRecordChange(recording);
        }
    }

    public void request(MissCallVo missCallVo, MissCallState missCallState) {
        missCallState.handle(missCallVo);
    }

    /**
     * Called by the core on each state of a call. An outgoing entry not yet named by the core
     * takes the callId; a terminated call leaves the list.
     */
    public void onCallStateChange(int callId, int status, int statusCode, String number, boolean callOut) {
        LogUtil.i("onCallStateChange callId=%d status=%d statusCode=%d number=%s out=%b", callId, status, statusCode, number, callOut);
        InCallVo target = null;
        boolean first;
        boolean added = false;
        boolean last;
        synchronized (this) {
            // Whether the list was empty before this event; this later chooses between onNewCall
            // and onCallWaiting.
            first = callList.isEmpty();
            for (InCallVo inCallVo : callList) {
                // An exact callId match ends the search and overrides any earlier number match.
                // For example, with entries (-1,"100") and (7,"100"), event callId 7 picks the
                // second entry.
                if (inCallVo.getCallId() == callId) {
                    target = inCallVo;
                    break;
                }
                // An outgoing entry with a negative id is matched by number only while nothing is
                // chosen, so the first such entry in list order is adopted.
                if (target == null && inCallVo.getCallId() < 0 && callOut && number.equals(inCallVo.getCallNumber())) {
                    target = inCallVo;
                }
            }
            // With no match, a new entry uses the number as its name as well.
            if (target == null) {
                target = new InCallVo(callId, number, number, System.currentTimeMillis(), callOut);
                callList.add(target);
                added = true;
            }
            target.setCallId(callId);
            target.setCallState(status);
            target.setStatusCode(statusCode);
            // Status 5 sets the answered flag, and nothing here clears it. Status 6 removes the
            // entry, so a terminate for an unknown id is added and removed in the same pass.
            if (status == 5) {
                target.setAnswer(true);
            } else if (status == 6) {
                callList.remove(target);
            }
            last = callList.isEmpty();
        }

        // Built after removal, so a terminated call still reaches the listener with status 6.
        CallStateCallback stateCallback = callStateCallback;
        if (stateCallback != null) {
            stateCallback.onCallStateChange(new CallStateVo(target));
        }
        ActionCallback action = actionCallback;
        if (action == null) {
            return;
        }
        // Only new incoming calls are announced. If the list was empty before the event, onNewCall
        // fires; otherwise onCallWaiting fires, as for a second incoming call during an answered
        // one.
        if (added && !callOut) {
            if (first) {
                action.onNewCall();
            } else {
                action.onCallWaiting();
            }
        }
        // Runs only when the terminated call was the last one in the list.
        if (status == 6 && last) {
            action.onFinishCall();
            action.onStopMicroPhoneService();
        }
    }
}
