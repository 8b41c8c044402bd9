/*
 * Receives broadcasts and wraps each one in a FutureTask handed to ThreadPoolManager, so the work
 * runs outside onReceive. For a connectivity change it notifies the call state callback and
 * compares the current local IP with ConnectionUtils' stored last IP. Unless on Wi-Fi with an
 * unchanged IP, it stores the new IP and, if logged in, runs handleNetworkChange to redo login
 * caching and SIP registration. Every task ends by calling clearSdkList.
 */
package com.jaltalin.linkus.utils.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.base.ConnectionUtils;
import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.callback.CallStateCallback;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.jaltalin.linkus.utils.NetWorkUtil;
import com.jaltalin.linkus.utils.ThreadPoolManager;

import java.util.concurrent.FutureTask;

public class NetWorkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The action is read before the task is built, so the task carries its own copy into the
        // pool.
        final FutureTask<Void> task = new FutureTask<Void>(() -> {
            try {
                String localIp = "";

                try {
                    localIp = NetWorkUtil.getLocalIp();
                    LogUtil.w("NetWorkReceiver==" + action + "  localeIp===" + localIp + " available==" + NetWorkUtil.isNetworkConnected(context) + " connected==" + NetWorkUtil.isNetworkConnected(context));
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                        CallStateCallback callback = YlsCallManager.getInstance().getCallStateCallback();
                        if (callback != null) {
                            callback.onConnectChange();
                        }

                        // Wi-Fi (type 3) with the same IP as last time is treated as roaming and
                        // skips re-registration; any other combination re-registers.
                        LogUtil.w("lastIp:" + ConnectionUtils.getLastIp());
                        // wifi 下 ip 未变化时不重新注册

                        if (NetWorkUtil.getNetWorkType(context) == 3 && localIp.equals(ConnectionUtils.getLastIp())) {
                            LogUtil.w("wifi漫游不用重新注册");
                        } else {
                            // The new IP is stored even when logged out, so a later Wi-Fi
                            // broadcast with the same address is skipped as roaming.
                            ConnectionUtils.setLastIp(localIp);
                            if (YlsLoginManager.getInstance().isLoginEd()) {
                                handleNetworkChange(context);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are logged and swallowed, so the task always completes normally.
                    LogUtil.e(e, "NetWorkReceiver");
                }
            } finally {
                // Runs after success or failure alike, so clearSdkList is called once per
                // broadcast.
                ThreadPoolManager.getInstance().clearSdkList();
            }

            return null;
        });
        ThreadPoolManager.getInstance().handlerSdkEvent(task);
    }

    /**
     * Resets the register time to 0 and caches the login with the current network type. The very
     * first change only clears the first-change flag, while later ones also call
     * YlsCall.handleIpChange. Every call ends by registering SIP again.
     */
    public final void handleNetworkChange(Context context) {
        int type = NetWorkUtil.getNetWorkType(context);
        ConnectionUtils.setRegisterTime(0);
        YlsLoginManager.getInstance().cacheLogin(type);
        if (YlsBaseManager.getInstance().isFirstNetworkChange()) {
            YlsBaseManager.getInstance().setFirstNetworkChange(false);
        } else {
            YlsCall.handleIpChange();
        }

        YlsCallManager.getInstance().registerSip();
    }
}
