/*
 * Mutable record of one call, shared between YlsCallManager's list and callers that received
 * copies of that list. Each field that can change is volatile, so updates made on the core's
 * callback thread are seen by other threads without the manager's lock.
 */
package com.jaltalin.linkus.service.call.vo;

/**
 * One call in the SDK's call list. A callId below 0 marks an entry the core has not named yet.
 */
public class InCallVo {
    /**
     * Starts as given by the creator; YlsCallManager overwrites it with the core's id on every
     * state event.
     */
    private volatile int callId;
    private volatile String callNumber;
    private final String name;
    private final long time;
    private volatile boolean callOut;
    /**
     * Latest status from the core; statusCode holds the code that came with the same event.
     */
    private volatile int callState;
    private volatile int statusCode;
    /**
     * Set when status 5 arrives and never reset by the manager, so it stays true after the call
     * ends.
     */
    private volatile boolean answer;
    private volatile boolean recording;

    public InCallVo(int callId, String callNumber, String name, long time, boolean callOut) {
        this.callId = callId;
        this.callNumber = callNumber;
        this.name = name;
        this.time = time;
        this.callOut = callOut;
    }

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    public boolean isCallOut() {
        return callOut;
    }

    public void setCallOut(boolean callOut) {
        this.callOut = callOut;
    }

    public int getCallState() {
        return callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isAnswer() {
        return answer;
    }

    public void setAnswer(boolean answer) {
        this.answer = answer;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }
}
