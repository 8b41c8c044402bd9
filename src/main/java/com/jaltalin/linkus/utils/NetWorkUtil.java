package com.jaltalin.linkus.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaltalin.linkus.service.log.LogUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class NetWorkUtil {

    /**
     * Returns 3 for Wi-Fi, 2 for mobile and 4 for anything else, including no active network.
     */
    public static int getNetWorkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Java assertions are off unless enabled, so a null manager would surface as a
        // NullPointerException on the next call instead.
        assert connectivityManager != null;

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Wi-Fi is tested before mobile; any other transport, such as Ethernet, falls through to
        // 4.
        boolean isWifi = activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        int netWorkType;
        if (isWifi) {
            LogUtil.w("getNetWorkType wifi");
            netWorkType = 3;
        } else if (isMobile(context)) {
            LogUtil.w("getNetWorkType Mobile");
            netWorkType = 2;
        } else {
            LogUtil.w("getNetWorkType others");
            netWorkType = 4;
        }

        return netWorkType;
    }

    /**
     * Returns immediately and starts one new thread per call, since the lookup blocks on the
     * network. Resolved addresses are only logged, and an unknown host is logged as an error.
     */
    public static void getAllByName(String host) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    InetAddress[] addressArray = InetAddress.getAllByName(host);
                    if (addressArray != null && addressArray.length > 0) {
                        for (InetAddress inetAddress : addressArray) {
                            LogUtil.w("getAllByName:%s", inetAddress.toString());
                        }
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    LogUtil.e(e, "getAllByName");
                }

            }
        });
        thread.start();
    }


    /**
     * Walks interfaces and their addresses in enumeration order and stops at the first IPv4
     * address that is not loopback, so with several interfaces the result depends on that order.
     */
    public static String getLocalIp() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface networkInterface = en.nextElement();
                Enumeration<InetAddress> enAddr = networkInterface.getInetAddresses();

                while(enAddr.hasMoreElements()) {
                    InetAddress inetAddress = enAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();
                        LogUtil.i("inetAddress.getHostAddress()=%s", ip);
                        return ip;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one from a null interface enumeration, ends the scan and
            // falls through to the loopback default.
            LogUtil.i("getLocalIp Exception=%s:", e.toString());
        }

        return "127.0.0.1";
    }

    public static boolean isMobile(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert connectivityManager != null;

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false with no active network.
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert connectivityManager != null;

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
