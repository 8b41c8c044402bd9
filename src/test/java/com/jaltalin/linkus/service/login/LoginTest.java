/*
 * Robolectric tests of logging in and out through LinkusSDKModule and YlsLoginManager against the
 * fixture's PbxServer. They cover a successful login with its database and log lines, rejections,
 * kick-out event codes, reconnects and connectivity broadcasts. Login state is read through
 * isLoggedInAndroid and ConnectionUtils, PBX logins through pbx.logins, and what JavaScript sees
 * through the recorded events.
 */
package com.jaltalin.linkus.service.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.service.base.ConnectionUtils;
import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.wcdb.AppDatabase;
import com.jaltalin.linkus.service.wcdb.DatabaseManager;
import com.jaltalin.linkus.utils.SdkFixture;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LoginTest extends SdkFixture {

    private Object loggedIn() {
        // The value isLoggedInAndroid settles its promise with, true or false.
        return call(module::isLoggedInAndroid).value;
    }

    @Test
    public void loginWithConfigLogsInRegistersSipAndOpensTheAccountsDatabase() throws Exception {
        assertEquals(false, loggedIn());
        assertNull(DatabaseManager.getInstance().getDatabase());

        assertEquals("resolved true", login("secret").toString());
        assertEquals(true, loggedIn());
        assertTrue(ConnectionUtils.isRegister());
        int logins = pbx.logins;
        // A second login with the same account resolves true without a new PBX login.
        assertEquals("resolved true", call(p -> module.loginWithConfig(pbx.getHost(), pbx.getPort(), "1001", "secret", p)).toString());
        assertEquals(logins, pbx.logins);

        AppDatabase database = DatabaseManager.getInstance().getDatabase();
        assertTrue(database.isOpen());
        // The database file is named from the PBX serial SN7 and the extension 1001, with a -mbak
        // file beside it.
        File file = app.getDatabasePath("SN7-1001-yls-linkus");
        assertTrue(file.exists());
        assertTrue(new File(file.getParentFile(), "SN7-1001-yls-linkus-mbak").exists());
        assertNotNull(DatabaseManager.sqliteDatabase);
        // This query passes through the database's SQL trace, so its text should appear in
        // linkus.log, which is written asynchronously and therefore polled.
        database.query("SELECT count(*) FROM miss_call", null).close();
        await(() -> {
            String log = read(new File(app.getFilesDir(), "linkus.log"));
            return log.contains("LINKUS_LOGGER loginBlock user=1001") && log.contains("getAllByName:")
                    && log.contains("DB sql=SELECT count(*) FROM miss_call");
        });
    }

    @Test
    public void loginFailuresRejectWithTheCoresCode() throws Exception {
        assertEquals("rejected LINKUS_LOGIN_FAILED: Login failed with code: 403", login("wrong").toString());
        int port = pbx.getPort();
        pbx.close();
        // With the PbxServer closed, the core reports code 1 instead of 403.
        assertEquals("rejected LINKUS_LOGIN_FAILED: Login failed with code: 1",
                call(p -> module.loginWithConfig(pbx.getHost(), port, "1001", "secret", p)).toString());
        assertEquals(false, loggedIn());
    }

    @Test
    public void loginResultWithoutSerialEndsTheLogin() throws Exception {
        login("secret");
        YlsLoginManager.getInstance().logoutEnd(app);
        // A login result without an sn field leaves the login ended and no database open.
        YlsLoginManager.getInstance().handlerLoginResult(app, "{\"userName\":\"1001\"}");
        assertFalse(YlsLoginManager.getInstance().isLoginEd());
        assertNull(DatabaseManager.getInstance().getDatabase());
    }

    @Test
    public void kickOutCodesEndTheLogin() {
        login("secret");
        // Code 1003, and 20007 naming another extension, leave the login in place; 20007 naming
        // 1001 ends it.
        YlsBase.onSdkEventCode(app, 1003, 0, null);
        YlsBase.onSdkEventCode(app, 20007, 0, "{\"ext_num\":\"1002\"}");
        assertEquals(true, loggedIn());
        YlsBase.onSdkEventCode(app, 20007, 0, "{\"ext_num\":\"1001\"}");
        assertEquals(false, loggedIn());
        assertTrue(debugged("Logout event code=20007"));

        login("secret");
        // 1005 ends the login too, and its debug message adds the description.
        YlsBase.onSdkEventCode(app, 1005, 0, null);
        assertEquals(false, loggedIn());
        assertTrue(debugged("Logout event code=1005 desc=Account logged in elsewhere"));
    }

    @Test
    public void reconnectEventsRestoreTheConnectionAndSip() {
        login("secret");
        // Code 1001 drops the login until cacheLogin(4) restores it.
        YlsBase.onSdkEventCode(app, 1001, 0, null);
        assertEquals(false, loggedIn());
        ConnectionUtils.setRegisterTime(0);
        YlsLoginManager.getInstance().cacheLogin(4);
        idle();
        assertEquals(true, loggedIn());
        assertTrue(ConnectionUtils.isRegister());
        assertTrue(debugged("SIP re-registered on reconnect"));

        ConnectionUtils.setRegisterTime(0);
        // Event 2012 carries a login result whose sipPort, 5070, replaces the stored one, and SIP
        // is registered again.
        YlsBase.onSdkEventCode(app, 2012, 0, "{\"userName\":\"1001\",\"sn\":\"SN7\",\"sipPort\":5070}");
        idle();
        assertEquals(5070, YlsLoginManager.getInstance().getLoginResultVo().getSipport());
        assertTrue(ConnectionUtils.isRegister());
    }

    private void connectivityChange() {
        // The broadcast's receiver runs on the main looper, so that looper is idled before the SDK
        // queues.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        idle();
    }

    @Test
    public void connectivityChangeLogsInAgainUnlessTheWifiAddressStays() {
        login("secret");
        YlsBaseManager.getInstance().setFirstNetworkChange(true);
        ConnectionUtils.setLastIp(null);
        int logins = pbx.logins;

        connectivityChange();
        // The first change sends one ConnectionChanged event, adds one PBX login and clears the
        // first-change flag.
        assertEquals(1, events("LinkusSDK_ConnectionChanged").size());
        assertEquals(logins + 1, pbx.logins);
        assertFalse(YlsBaseManager.getInstance().isFirstNetworkChange());
        assertTrue(ConnectionUtils.isRegister());

        ConnectionUtils.setLastIp(null);
        connectivityChange();
        // With the last IP cleared again, a second change brings two more PBX logins, three in
        // all.
        assertEquals(logins + 3, pbx.logins);

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Once the active network is connected Wi-Fi, a third change still sends ConnectionChanged
        // but adds no PBX login.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        connectivityChange();
        assertEquals(3, events("LinkusSDK_ConnectionChanged").size());
        assertEquals(logins + 3, pbx.logins);
    }
}
