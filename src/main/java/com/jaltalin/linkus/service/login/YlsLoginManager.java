package com.jaltalin.linkus.service.login;

import android.content.Context;

import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.base.ConnectionUtils;
import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.base.vo.ResultVo;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.LoginResultVo;
import com.jaltalin.linkus.service.callback.RequestCallback;
import com.jaltalin.linkus.service.callback.SdkCallback;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.service.wcdb.AppDatabase;
import com.jaltalin.linkus.service.wcdb.DatabaseManager;
import com.jaltalin.linkus.utils.NetWorkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

/**
 * Logs in to the PBX through the native core and keeps the login state.
 */
public class YlsLoginManager {
    private static volatile YlsLoginManager instance;

    private volatile boolean loginEd;
    private volatile boolean connected;
    private volatile LoginResultVo loginResultVo;
    private volatile String myExtension;

    public static YlsLoginManager getInstance() {
        if (instance == null) {
            synchronized (YlsLoginManager.class) {
                if (instance == null) {
                    instance = new YlsLoginManager();
                }
            }
        }
        return instance;
    }

    /**
     * Blocks until the core answers. Code 0 gives onSuccess(true) once the login result is taken;
     * any other code is handed to onFailed (1 cannot connect, 403 wrong password, ...).
     */
    public void loginBlock(Context context, String user, String password, String server, int port,
                           String bakServer, int bakPort, RequestCallback<Boolean> callback) {
        ResultVo resultVo;
        try {
            LogUtil.i("loginBlock user=%s server=%s:%d", user, server, port);
            NetWorkUtil.getAllByName(server);
            resultVo = YlsCall.login(user, password, server, port, bakServer, bakPort);
            if (resultVo.getCode() == 0) {
                handlerLoginResult(context, resultVo.getData());
            }
        } catch (Exception e) {
            LogUtil.e(e, "loginBlock");
            callback.onException(e);
            return;
        }
        LogUtil.i("loginBlock code=%d", resultVo.getCode());
        if (resultVo.getCode() == 0) {
            callback.onSuccess(true);
        } else {
            callback.onFailed(resultVo.getCode());
        }
    }

    /**
     * Takes the core's login-result JSON, marks the user logged in and connected, and opens the
     * account's database, keyed by the login result.
     */
    public void handlerLoginResult(Context context, String loginResult) throws JSONException {
        LoginResultVo resultVo = new LoginResultVo(new JSONObject(loginResult));
        loginResultVo = resultVo;
        myExtension = resultVo.getUserName();
        loginEd = true;
        connected = true;
        DatabaseManager.dbKey = resultVo.getSn() + myExtension;
        AppDatabase database = DatabaseManager.getInstance().getDatabase();
        if (database != null) {
            database.getOpenHelper().getWritableDatabase();
        }
    }

    public LoginResultVo getLoginResultVo() {
        return loginResultVo;
    }

    public String getMyExtension() {
        return myExtension;
    }

    public boolean isLoginEd() {
        return loginEd;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * The core logs in again from its cache and answers with event 1002.
     */
    public void cacheLogin(int netType) {
        int code = YlsCall.cacheLogin(netType);
        LogUtil.i("cacheLogin netType=%d code=%d", netType, code);
    }

    /**
     * Ends the login and tells the SDK callback why.
     */
    public void kickOut(Context context, int code) {
        LogUtil.w("kickOut code=%d", code);
        YlsCall.logout();
        logoutEnd(context);
        SdkCallback sdkCallback = YlsBaseManager.getInstance().getSdkCallback();
        if (sdkCallback != null) {
            sdkCallback.onLogout(code);
        }
    }

    /**
     * Ends the login locally: flags, login result, calls and the account's database.
     */
    public void logoutEnd(Context context) {
        LogUtil.w("logoutEnd");
        loginEd = false;
        connected = false;
        loginResultVo = null;
        myExtension = null;
        ConnectionUtils.setRegisterTime(0);
        YlsCallManager.getInstance().setCallList(new LinkedList<>());
        if (DatabaseManager.database != null) {
            DatabaseManager.database.close();
            DatabaseManager.database = null;
        }
        DatabaseManager.sqliteDatabase = null;
        DatabaseManager.dbKey = null;
    }
}
