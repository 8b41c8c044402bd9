/*
 * Robolectric tests of calls through LinkusSDKModule against the fixture's PbxServer. They cover
 * outgoing calls that are placed, answered and hung up, failures on login or on an unknown number,
 * incoming calls and call waiting raised by the PBX dialing 1001, missed-call storage, record
 * settings and CDR counts. Results are checked through the events JavaScript receives,
 * YlsCallManager's call list, the AudioManager and Robolectric shadows.
 */
package com.jaltalin.linkus.service.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;

import com.facebook.react.bridge.ReadableMap;
import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.call.vo.LoginResultVo;
import com.jaltalin.linkus.service.callback.SdkCallback;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.jaltalin.linkus.service.wcdb.DatabaseManager;
import com.jaltalin.linkus.utils.SdkFixture;
import com.lormevo.gardalor.KeptPromise;
import com.lormevo.gardalor.MainActivity;
import com.lormevo.gardalor.R;
import com.lormevo.gardalor.linkus.MicroPhoneService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CallTest extends SdkFixture {

    /**
     * Dials the number as extension 1001 with the right password, so the call carries its own
     * login.
     */
    private KeptPromise makeCall(String number) {
        return call(p -> module.makeCallWithConfig(pbx.getHost(), pbx.getPort(), "1001", "secret", number, p));
    }

    private List<Integer> statuses() {
        // Status values of every LinkusSDK_CallStatusChanged event, in arrival order.
        return events("LinkusSDK_CallStatusChanged").stream().map(m -> m.getInt("status")).collect(Collectors.toList());
    }

    private void awaitEvents(String name, int count) {
        // The count must match exactly, so overshooting it runs into await's timeout.
        await(() -> events(name).size() == count);
    }

    @Test
    public void callIsPlacedAnsweredAndHungUp() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The promise resolves true as soon as the call is placed, before anyone answers.
        assertEquals("resolved true", makeCall("1002").toString());
        await(() -> pbx.answer("1002"));
        await(() -> statuses().contains(5));
        // While the call is up the audio mode is in-communication; after the hang-up it is back to
        // normal.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        List<InCallVo> calls = YlsCallManager.getInstance().getCallList();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).getCallId() > 0);
        assertTrue(calls.get(0).isAnswer());

        assertEquals("resolved true", call(module::hangupCurrentCall).toString());
        awaitEvents("LinkusSDK_CallFinish", 1);
        // The full status sequence for this call is 1, 5 and then 6, and a stopped service
        // follows.
        assertEquals(List.of(1, 5, 6), statuses());
        assertTrue(YlsCallManager.getInstance().getCallList().isEmpty());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNotNull(shadowOf(app).getNextStoppedService());
        // With the call list empty, a further hangup resolves false instead of rejecting.
        assertEquals("resolved false", call(module::hangupCurrentCall).toString());
    }

    @Test
    public void aCallWhoseLoginFailsGivesBackAudioAndTheMicrophone() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The password "wrong" makes the PbxServer answer the login with 403, which shows in the
        // rejection text.
        KeptPromise promise = call(p -> module.makeCallWithConfig(pbx.getHost(), pbx.getPort(), "1001", "wrong", "1002", p));
        assertEquals("rejected LINKUS_LOGIN_FAILED: Login failed with code: 403", promise.toString());
        // Even after this rejection the audio mode is normal, an audio focus request was abandoned
        // and a service was stopped.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void unknownNumberEndsWith404() {
        // 4444 is not among the fixture's extensions 1001, 1002 and 1003.
        makeCall("4444");
        awaitEvents("LinkusSDK_CallFinish", 1);
        // Index 1 is the second and final status event: status 6, carrying the 404 and the dialed
        // number.
        ReadableMap last = events("LinkusSDK_CallStatusChanged").get(1);
        assertEquals(6, last.getInt("status"));
        assertEquals(404, last.getInt("statusCode"));
        assertEquals("4444", last.getString("callNumber"));
        assertTrue(YlsCallManager.getInstance().getCallList().isEmpty());
    }

    @Test
    public void microphoneServiceShowsTheCallInProgress() {
        makeCall("1002");
        awaitEvents("LinkusSDK_CallStatusChanged", 1);
        // The intent the module used to start its service is replayed through Robolectric's
        // service controller, with flags 0 and start id 1, to get the foreground notification.
        Intent started = shadowOf(app).getNextStartedService();
        MicroPhoneService service = Robolectric.buildService(MicroPhoneService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Call in progress", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("linkus_calls", notification.getChannelId());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void callsFromTheCoreReachNewCallCallWaitingAndNetworkLevel() {
        login("secret");
        // dial("1002", "1001") has 1002 call the logged-in 1001, which arrives as an incoming
        // call.
        pbx.dial("1002", "1001");
        awaitEvents("LinkusSDK_NewCall", 1);
        // A second incoming call while the first is still up raises LinkusSDK_CallWaiting.
        pbx.dial("1003", "1001");
        awaitEvents("LinkusSDK_CallWaiting", 1);
        // This is called directly and the event is read at once, so it must be sent before the
        // call returns; callId 7 need not match a live call.
        YlsCall.onNetWorkLevelChange(7, 2);
        ReadableMap level = events("LinkusSDK_NetworkLevelChanged").get(0);
        assertEquals(7, level.getInt("callId"));
        assertEquals(2, level.getInt("networkLevel"));

        pbx.hangUp("1002");
        pbx.hangUp("1003");
        // After the two status 2 events from their arrival, both calls end with status 6, and one
        // CallFinish is awaited.
        awaitEvents("LinkusSDK_CallFinish", 1);
        assertEquals(List.of(2, 2, 6, 6), statuses());
    }

    @Test
    public void callWaitingOffRefusesASecondCall() {
        login("secret");
        YlsCallManager.getInstance().setSupportCallWaiting(app, false);
        pbx.dial("1002", "1001");
        awaitEvents("LinkusSDK_NewCall", 1);
        // With call waiting off, this second dial yields no CallWaiting event and no status
        // change, so only the first call's 2 and 6 appear.
        pbx.dial("1003", "1001");
        pbx.hangUp("1002");
        awaitEvents("LinkusSDK_CallFinish", 1);
        assertTrue(events("LinkusSDK_CallWaiting").isEmpty());
        assertEquals(List.of(2, 6), statuses());
    }

    @Test
    public void missedCallsAreStoredAndReportedUnlessSeen() {
        login("secret");
        // The fourth argument carries "no" or "yes". The query shows it stored in the seen column
        // as 0 or 1, and only the unseen call is reported as LinkusSDK_MissCall.
        YlsBase.onMissCallStatus(app, "Bob", "1002", "no", 1700000000L, "c1");
        YlsBase.onMissCallStatus(app, "Ann", "1003", "yes", 1700000001L, "c2");
        assertEquals(List.of("1002"), events("LinkusSDK_MissCall").stream().map(m -> m.getString("caller")).collect(Collectors.toList()));
        try (Cursor cursor = DatabaseManager.getInstance().getDatabase().query("SELECT callerNum, seen FROM miss_call ORDER BY id", null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("1002", cursor.getString(0));
            assertEquals(0, cursor.getInt(1));
            cursor.moveToNext();
            assertEquals("1003", cursor.getString(0));
            assertEquals(1, cursor.getInt(1));
        }
    }

    @Test
    public void recordSettingsAndLiveRecordingReachTheCall() {
        login("secret");
        LoginResultVo loginResult = YlsLoginManager.getInstance().getLoginResultVo();
        assertEquals("start", loginResult.getCtlRecord());
        assertEquals("yes", loginResult.getViewRecord());
        // Event 20047 with enb_ctl_record 1 rewrites the settings to "yes" and "". It is handled
        // on a queue, hence idle().
        YlsBase.onSdkEventCode(app, 20047, 0, "{\"enb_ctl_record\":1}");
        idle();
        assertEquals("yes", loginResult.getCtlRecord());
        assertEquals("", loginResult.getViewRecord());

        pbx.dial("1002", "1001");
        awaitEvents("LinkusSDK_NewCall", 1);
        int callId = YlsCallManager.getInstance().getFirstCall().getCallId();
        // Event 20048 names the live call by its id and reports recording on, which gives one
        // LinkusSDK_RecordChanged with isRecording true.
        YlsBase.onSdkEventCode(app, 20048, 0, "{\"callId\":" + callId + ",\"recording\":true}");
        idle();
        assertEquals(List.of(true), events("LinkusSDK_RecordChanged").stream().map(m -> m.getBoolean("isRecording")).collect(Collectors.toList()));
        assertEquals(List.of(2, 2), statuses());
        pbx.hangUp("1002");
        awaitEvents("LinkusSDK_CallFinish", 1);
    }

    @Test
    public void cdrEventCountsTheCallsEndedSinceItsTimestamp() {
        login("secret");
        List<Integer> counts = new CopyOnWriteArrayList<>();
        // The callback records each count passed to onCdrChange; the list is copy-on-write because
        // counts may arrive on a thread other than the test's.
        YlsBaseManager.getInstance().setSdkCallback(new SdkCallback() {
            @Override public void onLogout(int errCode) { }
            @Override public void onCdrChange(int count) { counts.add(count); }
            @Override public void onReconnectSuccess() { }
        });
        // Timestamps are in seconds, one second before the call and one second after it.
        long before = System.currentTimeMillis() / 1000 - 1;
        pbx.dial("1002", "1001");
        pbx.hangUp("1002");
        long after = System.currentTimeMillis() / 1000 + 1;
        // Without personal_cdr no count is reported. The timestamp before the call counts the 1
        // call that ended after it, and the one after counts 0, giving [1, 0].
        YlsBase.onSdkEventCode(app, 21001, 0, "{}");
        YlsBase.onSdkEventCode(app, 21001, 0, "{\"personal_cdr\":{\"timestamp\":" + before + "}}");
        YlsBase.onSdkEventCode(app, 21001, 0, "{\"personal_cdr\":{\"timestamp\":" + after + "}}");
        idle();
        assertEquals(List.of(1, 0), counts);
    }
}
