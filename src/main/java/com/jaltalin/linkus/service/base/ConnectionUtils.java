package com.jaltalin.linkus.service.base;

/**
 * SIP connection state: the last local address and the time of the last successful register.
 */
public class ConnectionUtils {
    private static volatile String lastIp;
    private static volatile long registerTime;

    public static String getLastIp() {
        return lastIp;
    }

    public static void setLastIp(String ip) {
        lastIp = ip;
    }

    public static void setRegisterTime(long time) {
        registerTime = time;
    }

    /**
     * Registered while a register time is set. 0 means not registered.
     */
    public static boolean isRegister() {
        return registerTime > 0;
    }
}
