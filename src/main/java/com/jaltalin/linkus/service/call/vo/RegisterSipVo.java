package com.jaltalin.linkus.service.call.vo;

/**
 * What the core needs to register SIP; the native side reads these fields.
 */
public class RegisterSipVo {
    public final String userName;
    public final String sipAddress;
    public final int sipPort;
    public final String transport;

    public RegisterSipVo(LoginResultVo loginResultVo) {
        this.userName = loginResultVo.getUserName();
        this.sipAddress = loginResultVo.getSipAddress();
        this.sipPort = loginResultVo.getSipport();
        this.transport = loginResultVo.getTransport();
    }
}
