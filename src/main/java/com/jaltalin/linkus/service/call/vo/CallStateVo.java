/*
 * Immutable copy of an InCallVo's status, code, id, number and direction. YlsCallManager builds it
 * after each core state event and hands it to CallStateCallback, so listeners keep these values
 * even if the live entry changes later.
 */
package com.jaltalin.linkus.service.call.vo;

/**
 * A snapshot of one call's state, taken when the state changed.
 */
public class CallStateVo {
    private final int status;
    private final int statusCode;
    private final int callId;
    private final String callNumber;
    private final boolean callOut;

    public CallStateVo(InCallVo inCallVo) {
        this.status = inCallVo.getCallState();
        this.statusCode = inCallVo.getStatusCode();
        this.callId = inCallVo.getCallId();
        this.callNumber = inCallVo.getCallNumber();
        this.callOut = inCallVo.isCallOut();
    }

    public int getStatus() {
        return status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getCallId() {
        return callId;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public boolean isCallOut() {
        return callOut;
    }
}
