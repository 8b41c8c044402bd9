/*
 * Parsed once from the core's login JSON and kept by YlsLoginManager. RegisterSipVo copies its SIP
 * fields, and sn followed by userName forms the database key. Missing keys become empty strings or
 * 0 through optString and optInt, so absent fields never make construction throw.
 */
package com.jaltalin.linkus.service.call.vo;

import org.json.JSONObject;

/**
 * The login result that the core returns as JSON.
 */
public class LoginResultVo {
    private final String userName;
    private final String sn;
    private final String sipAddress;
    private final int sipport;
    private final String transport;
    private final String registerIp;
    private final int registerPort;
    /**
     * Not read from the login JSON. Both stay empty until a setter supplies them, and they are
     * volatile because they change after the object is shared.
     */
    private volatile String ctlRecord = "";
    private volatile String viewRecord = "";

    public LoginResultVo(JSONObject json) {
        this.userName = json.optString("userName");
        this.sn = json.optString("sn");
        this.sipAddress = json.optString("sipAddress");
        this.sipport = json.optInt("sipPort");
        this.transport = json.optString("transport");
        this.registerIp = json.optString("registerIp");
        this.registerPort = json.optInt("registerPort");
    }

    public String getUserName() {
        return userName;
    }

    public String getSn() {
        return sn;
    }

    public String getSipAddress() {
        return sipAddress;
    }

    public int getSipport() {
        return sipport;
    }

    public String getTransport() {
        return transport;
    }

    public String getRegisterIp() {
        return registerIp;
    }

    public int getRegisterPort() {
        return registerPort;
    }

    public String getCtlRecord() {
        return ctlRecord;
    }

    public void setCtlRecord(String ctlRecord) {
        this.ctlRecord = ctlRecord;
    }

    public String getViewRecord() {
        return viewRecord;
    }

    public void setViewRecord(String viewRecord) {
        this.viewRecord = viewRecord;
    }
}
