package com.jaltalin.linkus.service.base;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.service.base.vo.ResultVo;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.callback.SdkCallback;
import com.jaltalin.linkus.service.log.FileLogPrinter;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.service.wcdb.DatabaseManager;
import com.jaltalin.linkus.utils.receiver.NetWorkReceiver;

/**
 * Starts the SDK and holds its process-wide callback.
 */
public class YlsBaseManager {
    private static volatile YlsBaseManager instance;

    private volatile SdkCallback sdkCallback;
    private volatile boolean firstNetworkChange = true;

    public static YlsBaseManager getInstance() {
        if (instance == null) {
            synchronized (YlsBaseManager.class) {
                if (instance == null) {
                    instance = new YlsBaseManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sets up the log file under the cache path, hands the audio settings and call waiting to the
     * native core, listens for connectivity changes and starts the core's event listener.
     */
    public void initYlsSDK(Context context, YlsInitConfig config) {
        FileLogPrinter.LogPrinterBuilder builder = FileLogPrinter.newBuilder();
        builder.logPath = config.cachePath + "/linkus.log";
        builder.backupPath = config.cachePath + "/linkus.log.1";
        LogUtil.init(builder.build());
        LogUtil.i("initYlsSDK cachePath=%s", config.cachePath);

        YlsBase.setProjectPath(config.cachePath);
        YlsBase.echoSetting(config.ec ? 1 : 0, config.ec ? 3 : 0);
        YlsBase.agcSetting(config.agc ? 1 : 0);
        YlsBase.noiseSetting(config.nc ? 2 : 0);
        YlsCallManager.getInstance().setSupportCallWaiting(context, config.supportCallWaiting);
        DatabaseManager.context = context;
        context.registerReceiver(new NetWorkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        YlsBase.startEventListener(context);
    }

    public SdkCallback getSdkCallback() {
        return sdkCallback;
    }

    public void setSdkCallback(SdkCallback sdkCallback) {
        this.sdkCallback = sdkCallback;
    }

    /**
     * Asks the core for the extension's record settings and applies them to the login result.
     */
    public void syncRecordStatus() {
        ResultVo resultVo = YlsBase.getCallRecordStatus();
        YlsBase.handleRecordControl(resultVo.getData());
    }

    public boolean isFirstNetworkChange() {
        return firstNetworkChange;
    }

    public void setFirstNetworkChange(boolean firstNetworkChange) {
        this.firstNetworkChange = firstNetworkChange;
    }
}
