/*
 * Bridges React Native calls to a calling SDK and sends its callbacks back to JS as device events.
 * Each entry point that needs a session first runs ensureInitialized, which sets up the SDK and
 * registers its callbacks once. It then runs ensureLogin, which logs in, registers SIP and waits
 * for a connection before running the caller's own step. The registered callbacks also manage
 * audio focus, the audio mode and a foreground microphone service around each call. They also
 * mirror every call state into the SDK's call list. Fields on this instance hold the state these
 * paths share, and many failures are only reported as debug events rather than thrown.
 */
package com.lormevo.gardalor.linkus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.jaltalin.linkus.service.base.ConnectionUtils;
import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.base.YlsInitConfig;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.CallStateVo;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.call.vo.LoginResultVo;
import com.jaltalin.linkus.service.call.vo.RegisterSipVo;
import com.jaltalin.linkus.service.callback.ActionCallback;
import com.jaltalin.linkus.service.callback.CallStateCallback;
import com.jaltalin.linkus.service.callback.RequestCallback;
import com.jaltalin.linkus.service.callback.SdkCallback;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.jaltalin.linkus.utils.NetWorkUtil;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The SDK managers are singletons reached through getInstance(). The callbacks registered here
 * capture this instance, so they read and write this instance's fields.
 */
public class LinkusSDKModule extends ReactContextBaseJavaModule {

    /**
     * Tag for logcat output; sendDebug writes every debug line under it as well as sending it to
     * JS.
     */
    private static final String TAG = "LinkusSDKModule";

    /**
     * Set only after initYlsSDK and all three callback registrations finish without throwing. A
     * failure leaves it false, so the next call to ensureInitialized repeats the whole sequence,
     * including SDK init.
     */
    private boolean sdkInitialized = false;
    /**
     * Set true on login success or when the SDK already reports a connection, and false on login
     * failure or a logout event. isLoggedInAndroid asks the SDK instead of reading this.
     */
    private boolean loggedIn = false;
    /**
     * SIP registration data built from a login result. The reconnect callback and the retry in
     * waitUntilConnected reuse it, and both skip or fall back to a plain register while it is
     * null.
     */
    private RegisterSipVo lastSipVo = null;
    /**
     * Non-null while this module considers the microphone service started. It is the guard against
     * a second start and the handle later passed to stopService.
     */
    private Intent microServiceIntent = null;
    private AudioManager audioManager = null;
    /**
     * Built once on API 26+ and reused, because abandoning focus on those versions takes the same
     * request object that obtained it.
     */
    private AudioFocusRequest audioFocusRequest = null;
    /**
     * Mirrors whether the last request was granted. Both focus methods return early on it, so
     * repeated requests or releases do nothing.
     */
    private boolean hasAudioFocus = false;

    /**
     * Fetches the AudioManager from the application context. If that fails the field stays null
     * and every audio step in this class is skipped.
     */
    public LinkusSDKModule(ReactApplicationContext reactContext) {
        super(reactContext);
        try {
            audioManager = (AudioManager) reactContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to get AudioManager", t);
        }
    }

    /**
     * Asks for transient voice-call focus and, only on a grant, switches to MODE_IN_COMMUNICATION
     * with the speakerphone off. An exception is logged and reported, and leaves hasAudioFocus as
     * it was before the request.
     */
    private void requestAudioFocus() {
        if (audioManager == null || hasAudioFocus) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest == null) {
                    // Transient gain with voice-communication speech attributes, so the system
                    // treats other apps' loss of focus as temporary for the length of the call.
                    audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build())
                            .build();
                }
                int result = audioManager.requestAudioFocus(audioFocusRequest);
                hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            } else {
                // The pre-26 path uses the deprecated stream-based request with a null listener,
                // so no focus-change notifications are delivered to this module.
                @SuppressWarnings("deprecation")
                int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            }
            
            if (hasAudioFocus) {
                // The mode changes here only on a grant; makeCallWithConfig sets the mode again on
                // its own path.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // Ensure earpiece is used (not speaker)
                audioManager.setSpeakerphoneOn(false);
                sendDebug("Audio focus granted, mode set to IN_COMMUNICATION");
            } else {
                sendDebug("Audio focus request DENIED");
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to request audio focus", t);
            sendDebug("Failed to request audio focus: " + t.getMessage());
        }
    }

    /**
     * Releases focus only when this module holds it, then returns the mode to NORMAL. It uses the
     * request object when one was built, otherwise the legacy call with a null listener, matching
     * how focus was requested before API 26.
     */
    private void abandonAudioFocus() {
        if (audioManager == null || !hasAudioFocus) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                audioManager.abandonAudioFocus(null);
            }
            audioManager.setMode(AudioManager.MODE_NORMAL);
            // Cleared only after the release and mode calls succeed. If either throws, the flag
            // stays true and a later call tries the release again.
            hasAudioFocus = false;
            sendDebug("Audio focus abandoned, mode set to NORMAL");
        } catch (Throwable t) {
            Log.e(TAG, "Failed to abandon audio focus", t);
        }
    }

    /**
     * Undoes what makeCallWithConfig set up for a call that then failed: audio focus, the
     * in-communication mode and the microphone service. A call still in progress keeps them.
     */
    private void releaseCallAudioIfIdle() {
        // isInCall is asked of the SDK, so a call started by any route counts here, not only one
        // this module tracks.
        if (YlsCallManager.getInstance().isInCall()) {
            return;
        }
        // abandonAudioFocus resets the mode only when focus was held. The explicit reset below
        // also covers the case where focus was denied but makeCallWithConfig set the mode anyway.
        abandonAudioFocus();
        if (audioManager != null) {
            try {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Throwable t) {
                Log.e(TAG, "Failed to restore audio mode", t);
            }
        }
        stopMicrophoneServiceIfRunning();
    }

    @Override
    public String getName() {
        // JS looks the module up by this string, not by the Java class name.
        return "LinkusSDKBridge";
    }

    /**
     * Builds the config with the app's files directory as cache path, initializes the SDK, then
     * registers the call-state, action and SDK callbacks in that order. Any throw is logged and
     * leaves sdkInitialized false. A later call may then re-run init and register the callbacks
     * again.
     */
    private void ensureInitialized() {
        if (sdkInitialized) return;
        ReactApplicationContext appContext = getReactApplicationContext();
        Context context = appContext.getApplicationContext();
        // The internal files directory gives the SDK a writable, app-private path that needs no
        // storage permission.
        String cachePath = context.getFilesDir().getAbsolutePath();

        try {
            // Call waiting starts switched off here; the reconnect callback switches it on with
            // setSupportCallWaiting.
            YlsInitConfig config = new YlsInitConfig.Builder(cachePath)
                .supportCallWaiting(false)
                .ec(true)
                .agc(true)
                .nc(true)
                .build();

            // Runs before any callback is set. If it throws, none are registered and the next
            // ensureInitialized starts over from here.
            YlsBaseManager.getInstance().initYlsSDK(context, config);
            sendDebug("SDK initialized");

            // Basic listeners to forward events to JS (optional but useful)
            YlsCallManager.getInstance().setCallStateCallback(new CallStateCallback() {
                @Override
                public void onCallStateChange(CallStateVo callStateVo) {
                    // A null state is reported and dropped, so neither the tracked list nor JS
                    // hears of it.
                    if (callStateVo == null) {
                        sendDebug("onCallStateChange: callStateVo is NULL");
                        return;
                    }
                    // Each getter is read in its own try so one failing accessor does not lose the
                    // others. A field whose getter throws keeps its default here: -1, an empty
                    // string or false.
                    int status = -1;
                    int statusCode = -1;
                    int callId = -1;
                    String number = "";
                    boolean callOut = false;
                    try { status = callStateVo.getStatus(); } catch (Throwable ignored) {}
                    try { statusCode = callStateVo.getStatusCode(); } catch (Throwable ignored) {}
                    try { callId = callStateVo.getCallId(); } catch (Throwable ignored) {}
                    try { number = callStateVo.getCallNumber(); } catch (Throwable ignored) {}
                    try { callOut = callStateVo.isCallOut(); } catch (Throwable ignored) {}

                    sendDebug("CallState: status=" + status + " statusCode=" + statusCode + " callId=" + callId + " number=" + number + " out=" + callOut);

                    // Updates the SDK's call list for this state before any audio work;
                    // syncTrackedCalls explains how the entry is matched.
                    syncTrackedCalls(status, callId, number, callOut);

                    // Request audio focus while the call is active (states 1..5)
                    if (status >= 1 && status <= 5) {
                        requestAudioFocus();

                        // Start MicroPhoneService only when app has RECORD_AUDIO permission
                        ReactApplicationContext ctx = getReactApplicationContext();
                        // Without RECORD_AUDIO the service is simply not started; the call and the
                        // JS event still go ahead.
                        boolean hasMic = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED;
                        if (hasMic) {
                            startMicrophoneServiceIfNeeded();
                        }
                    } else if (status == 6) {
                        // abandonAudioFocus resets the mode only when focus was held, so the
                        // TERMINATED branch below sets NORMAL on its own as well.
                        abandonAudioFocus();
                        stopMicrophoneServiceIfRunning();
                    }

                    // Restore normal audio mode once the call has terminated
                    if (audioManager != null && status == 6) { // TERMINATED
                        try {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            sendDebug("Audio mode restored to MODE_NORMAL");
                        } catch (Throwable t) {
                            Log.e(TAG, "Failed to restore audio mode", t);
                        }
                    }

                    // Fields are sent as read, so a -1, empty number or false reaches JS when the
                    // matching getter failed.
                    WritableMap map = Arguments.createMap();
                    map.putInt("status", status);
                    map.putInt("statusCode", statusCode);
                    map.putInt("callId", callId);
                    map.putString("callNumber", number);
                    map.putBoolean("callOut", callOut);
                    sendEvent("LinkusSDK_CallStatusChanged", map);
                }

                @Override
                public void onNetWorkLevelChange(int callId, int networkLevel) {
                    WritableMap map = Arguments.createMap();
                    map.putInt("callId", callId);
                    map.putInt("networkLevel", networkLevel);
                    sendEvent("LinkusSDK_NetworkLevelChanged", map);
                }

                @Override
                public void onConnectChange() {
                    // Sent with no payload; JS learns the new state only by querying, for example
                    // with isLoggedInAndroid.
                    sendEvent("LinkusSDK_ConnectionChanged", null);
                }

                @Override
                public void onRecordChange(boolean isRecording) {
                    WritableMap map = Arguments.createMap();
                    map.putBoolean("isRecording", isRecording);
                    sendEvent("LinkusSDK_RecordChanged", map);
                }
            });

            YlsCallManager.getInstance().setActionCallback(new ActionCallback() {
                @Override
                public void onDismissPopupView() { }
                @Override
                public void onFinishCall() {
                    // Restore audio mode immediately when Linkus finishes call
                    if (audioManager != null) {
                        try {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            sendDebug("Audio mode restored to MODE_NORMAL on call finish");
                        } catch (Throwable t) {
                            Log.e(TAG, "Failed to restore audio mode on call finish", t);
                        }
                    }
                    // Immediately abandon audio focus
                    abandonAudioFocus();
                    // Ensure microphone FG service is stopped when call ends
                    stopMicrophoneServiceIfRunning();
                    sendEvent("LinkusSDK_CallFinish", null);
                }
                @Override
                public void onNewCall() { sendEvent("LinkusSDK_NewCall", null); }
                @Override
                public void onCallWaiting() { sendEvent("LinkusSDK_CallWaiting", null); }
                @Override
                public void onMissCallArrive(String callNumber) {
                    WritableMap map = Arguments.createMap();
                    map.putString("caller", callNumber);
                    sendEvent("LinkusSDK_MissCall", map);
                }
                @Override
                public void onMissCallClick() { }
                @Override
                public void onStopMicroPhoneService() { stopMicrophoneServiceIfRunning(); }
                @Override
                public void onNotifyAudioChange() { }
            });

            YlsBaseManager.getInstance().setSdkCallback(new SdkCallback() {
            @Override
            public void onLogout(int errCode) {
                loggedIn = false;
                sendDebug("Logout event code=" + errCode + " desc=" + describeLogoutCode(errCode));
            }

                @Override
                public void onCdrChange(int count) {
                    // Optional: CDR changed notification
                }

                @Override
                public void onReconnectSuccess() {
                    // Ensure call waiting enabled and re-register SIP to get events again
                    try {
                        // Switches call waiting on after a reconnect, although init switched it
                        // off.
                        YlsCallManager.getInstance().setSupportCallWaiting(context, true);
                        // If no login in this process built SIP data, it is rebuilt from the SDK's
                        // cached login result. When neither is available, the no-argument
                        // registerSip is used.
                        if (lastSipVo == null) {
                            LoginResultVo vo = YlsLoginManager.getInstance().getLoginResultVo();
                            if (vo != null) {
                                lastSipVo = new RegisterSipVo(vo);
                            }
                        }
                        if (lastSipVo != null) {
                            YlsCallManager.getInstance().registerSip(true, lastSipVo);
                            sendDebug("SIP re-registered on reconnect");
                        } else {
                            // Fallback: try register with cached sip info via empty register
                            YlsCallManager.getInstance().registerSip();
                            sendDebug("SIP register (no cached vo) on reconnect");
                        }
                    } catch (Throwable t) {
                        Log.w(TAG, "onReconnectSuccess setup failed", t);
                        sendDebug("onReconnectSuccess setup failed: " + t.getMessage());
                    }
                }
            });

            sdkInitialized = true;
        } catch (Throwable t) {
            Log.e(TAG, "SDK init failed", t);
        }
    }

    /**
     * Emits through the React device event emitter. Any failure while emitting is swallowed, so an
     * event can be dropped with no trace in logcat.
     */
    private void sendEvent(String eventName, WritableMap params) {
        try {
            ReactApplicationContext ctx = getReactApplicationContext();
            if (ctx != null) {
                ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Each message goes to JS and to logcat. Because sendEvent swallows its own errors, the logcat
     * write still happens when emitting fails.
     */
    private void sendDebug(String message) {
        try {
            WritableMap map = Arguments.createMap();
            map.putString("message", message);
            sendEvent("LinkusSDK_Debug", map);
            Log.d(TAG, message);
        } catch (Throwable ignored) { }
    }

    /**
     * Starts the service only on API 30+ and only when no intent is held; below 30 nothing starts
     * and the intent stays null. The intent is assigned before the start. After a failed start it
     * stays set, and further starts are blocked until stopMicrophoneServiceIfRunning clears it.
     */
    private void startMicrophoneServiceIfNeeded() {
        Context context = getReactApplicationContext().getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && microServiceIntent == null) {
            try {
                microServiceIntent = new Intent(context, MicroPhoneService.class);
                ContextCompat.startForegroundService(context, microServiceIntent);
            } catch (Throwable t) {
                Log.w(TAG, "Failed to start MicroPhoneService", t);
            }
        }
    }

    /**
     * Stops only a service this module started, then clears the intent so the next start is
     * allowed. Errors are ignored.
     */
    private void stopMicrophoneServiceIfRunning() {
        try {
            Context context = getReactApplicationContext().getApplicationContext();
            if (microServiceIntent != null) {
                context.stopService(microServiceIntent);
                microServiceIntent = null;
            }
        } catch (Throwable ignored) { }
    }

    // Basic login method with parameters
    private void ensureLogin(String host, int port, String username, String password, Promise promise, Runnable onSuccess) {
        // If the SDK already reports a connection, onSuccess runs at once on the calling thread.
        // Otherwise a login is started. Its success path registers SIP, caches login info, starts
        // the microphone service and waits for the connection before running onSuccess. The
        // caller's promise is settled either by onSuccess or by one of the reject branches.
        ensureInitialized();

        // If already logged in (best-effort check)
        try {
            // The short-circuit skips registration and the wait entirely. If the check throws, a
            // full login follows.
            if (YlsLoginManager.getInstance().isConnected()) {
                loggedIn = true;
                onSuccess.run();
                return;
            }
        } catch (Throwable ignored) { }

        Context context = getReactApplicationContext().getApplicationContext();
        try {
            YlsLoginManager.getInstance().loginBlock(
                context,
                username,
                password,
                host,
                port,
                host, // bakSer (fallback to same host)
                port, // bakPort  
                new RequestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        // This block runs in the SDK's login callback, so the waits and onSuccess
                        // below run on whatever thread delivers it.
                        loggedIn = true;
                        sendDebug("Login success");
                        
                        // Register SIP after successful login
                        try {
                            // SIP data comes from the login result and is kept in lastSipVo for
                            // the reconnect callback and for the retry in waitUntilConnected.
                            LoginResultVo vo = YlsLoginManager.getInstance().getLoginResultVo();
                            if (vo != null) {
                                // Log returned vo fields for diagnosis
                                try {
                                    sendDebug("LoginVo sipAddress=" + vo.getSipAddress() + ", sipport=" + vo.getSipport() + ", transport=" + vo.getTransport() + ", registerIp=" + vo.getRegisterIp() + ", registerPort=" + vo.getRegisterPort());
                                } catch (Throwable ignored) {}
                                lastSipVo = new RegisterSipVo(vo);
                                YlsCallManager.getInstance().registerSip(true, lastSipVo);
                                sendDebug("SIP registered after login");
                                try {
                                    String ext = YlsLoginManager.getInstance().getMyExtension();
                                    sendDebug("My extension=" + ext);
                                } catch (Throwable ignored) {}
                            } else {
                                // Fallback to empty register
                                YlsCallManager.getInstance().registerSip();
                                sendDebug("SIP register fallback after login");
                            }
                            // Ensure backend caches login info
                            try {
                                // The current network type is passed to cacheLogin; a failure here
                                // skips caching without failing the login.
                                int netType = NetWorkUtil.getNetWorkType(context);
                                YlsLoginManager.getInstance().cacheLogin(netType);
                                sendDebug("cacheLogin invoked, netType=" + netType);
                            } catch (Throwable ignored) {}
                            
                            // Start lightweight microphone service only with permission
                            boolean hasMic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                                    PackageManager.PERMISSION_GRANTED;
                            if (hasMic) {
                                startMicrophoneServiceIfNeeded();
                            } else {
                                sendDebug("Microphone permission missing; skipping MicroPhoneService start");
                            }
                            
                            // Wait a bit for SIP registration to complete
                            boolean connected = waitUntilConnected(8000);
                            sendDebug("isConnected after login=" + connected);
                            if (!connected) {
                                sendDebug("WARNING: SIP connection not established yet, but proceeding anyway");
                            }

                        } catch (Throwable t) {
                            Log.w(TAG, "Post-login SIP registration/setup failed", t);
                            sendDebug("SIP registration failed after login: " + t.getMessage());
                        }
                        
                        onSuccess.run();
                    }

                    @Override
                    public void onFailed(int errCode) {
                        // Login failure also undoes the audio and service setup made by
                        // makeCallWithConfig, unless the SDK reports a call in progress.
                        loggedIn = false;
                        releaseCallAudioIfIdle();
                        if (promise != null) {
                            // JS receives the numeric code in the message; the describeLoginCode
                            // text goes only to the debug event.
                            promise.reject("LINKUS_LOGIN_FAILED", "Login failed with code: " + errCode);
                        }
                        sendDebug("Login failed code=" + errCode + " desc=" + describeLoginCode(errCode));
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        loggedIn = false;
                        releaseCallAudioIfIdle();
                        if (promise != null) {
                            promise.reject("LINKUS_LOGIN_EXCEPTION", throwable);
                        }
                        sendDebug("Login exception: " + throwable.getMessage());
                    }
                }
            );
        } catch (Throwable t) {
            // Covers a synchronous throw from loginBlock itself, before any callback runs.
            loggedIn = false;
            releaseCallAudioIfIdle();
            if (promise != null) promise.reject("LINKUS_LOGIN_ERROR", t);
        }
    }

    // Polls until the SIP connection or registration is up, or the timeout elapses
    private boolean waitUntilConnected(long timeoutMs) {
        // Polls every 200 ms until the SDK reports a connection or a registration. For a 3000 ms
        // timeout, it checks at about 0, 200 and 400 ms and so on. Once more than 2000 ms pass
        // without success, it re-registers once with lastSipVo, or skips that when it is null. A
        // last check after 3000 ms decides the result. Elapsed time includes the SDK calls, so
        // polls are not exactly 200 ms apart.
        long start = System.currentTimeMillis();
        boolean hasRetried = false;
        while (System.currentTimeMillis() - start < timeoutMs) {
            boolean connected = false;
            boolean registered = false;
            try { connected = YlsLoginManager.getInstance().isConnected(); } catch (Throwable ignored) {}
            try { registered = ConnectionUtils.isRegister(); } catch (Throwable ignored) {}
            
            // If either returns true, we're good
            if (connected || registered) {
                // If isRegister() is true but isConnected() is false, set local connected state
                if (!connected) {
                    // A successful registration counts as connected, and the SDK's connected flag
                    // is set to agree with it.
                    try { YlsLoginManager.getInstance().setConnected(true); } catch (Throwable ignored) {}
                }
                sendDebug("waitUntilConnected -> connected=" + connected + " registered=" + registered);
                return true;
            }
            
            // After 2 seconds, retry SIP registration once
            if (!hasRetried && lastSipVo != null && System.currentTimeMillis() - start > 2000) {
                sendDebug("Retrying SIP registration...");
                try {
                    YlsCallManager.getInstance().registerSip(true, lastSipVo);
                } catch (Throwable t) {
                    sendDebug("Retry registerSip error: " + t.getMessage());
                }
                hasRetried = true;
            }
            
            // An interrupt ends this sleep early but not the wait; polling continues until the
            // timeout.
            try { Thread.sleep(200); } catch (InterruptedException ignored) {}
        }
        
        // Final check before giving up
        try {
            // The final check repeats the loop's rule: registration alone is enough and is copied
            // into the connected flag.
            boolean connected = YlsLoginManager.getInstance().isConnected();
            boolean registered = ConnectionUtils.isRegister();

            // Set connected state if registered
            if (registered && !connected) {
                try { YlsLoginManager.getInstance().setConnected(true); connected = true; } catch (Throwable ignored) {}
            }

            sendDebug("waitUntilConnected final -> connected=" + connected + " registered=" + registered);
            return connected || registered;
        } catch (Throwable t) {
            try {
                // If the final check throws, registration alone decides, and the result is false
                // if that check throws too.
                return ConnectionUtils.isRegister();
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    @ReactMethod
    public void loginWithConfig(String serverAddress, int port, String username, String password, Promise promise) {
        // Resolves true only through onSuccess; the failure paths in ensureLogin reject the same
        // promise.
        ensureLogin(serverAddress, port, username, password, promise, new Runnable() {
            public void run() {
                if (promise != null) promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void isLoggedInAndroid(Promise promise) {
        try {
            // Reports the SDK's connection flag, not this module's loggedIn field.
            boolean status = YlsLoginManager.getInstance().isConnected();
            promise.resolve(status);
        } catch (Throwable t) {
            promise.reject("LINKUS_IS_LOGGED_IN_ERROR", t);
        }
    }

    /**
     * Audio mode and the microphone service are set up before login, so they are in place before
     * audio I/O starts. The mode is forced to IN_COMMUNICATION even when audio focus was denied.
     * If login or dialing fails, both are released again unless another call is in progress.
     */
    @ReactMethod
    public void makeCallWithConfig(String serverAddress, int port, String username, String password, String phoneNumber, Promise promise) {
        // Set audio focus and mode before the call
        requestAudioFocus(); // Sets mode to MODE_IN_COMMUNICATION when focus is granted
        
        // Double-check mode is set before continuing
        if (audioManager != null) {
            try {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                sendDebug("Audio mode set to MODE_IN_COMMUNICATION before call");
            } catch (Throwable t) {
                Log.e(TAG, "Failed to set audio mode before call", t);
            }
        }

        // Start microphone service before audio I/O begins (API 30+), with permission
        boolean hasMic = ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
        // Without RECORD_AUDIO the call still goes ahead, just with no microphone service.
        if (hasMic) {
            startMicrophoneServiceIfNeeded();
        }
        
        // onSuccess runs at once when already connected, otherwise from the login callback after
        // its own wait of up to 8 s.
        ensureLogin(serverAddress, port, username, password, promise, new Runnable() {
            @Override
            public void run() {
                try {
                    // Give the SIP connection a few seconds to get ready
                    waitUntilConnected(3000);

                    // Register SIP again just before making the call
                    YlsCallManager.getInstance().registerSip();
                    sendDebug("Calling registerSip() before dialing");
                    // If still not connected, login info is cached again and another 3 s wait
                    // follows. Dialing happens whatever the outcome, so a fresh login can wait
                    // about 8 + 3 + 3 = 14 s before makeNewCall.
                    boolean connected = false;
                    try { connected = YlsLoginManager.getInstance().isConnected(); } catch (Throwable ignored) {}
                    sendDebug("isConnected before call=" + connected);
                    if (!connected) {
                        try {
                            int netType = NetWorkUtil.getNetWorkType(getReactApplicationContext());
                            YlsLoginManager.getInstance().cacheLogin(netType);
                            sendDebug("cacheLogin before call, netType=" + netType);
                        } catch (Throwable ignored) {}
                        waitUntilConnected(3000);
                        try { connected = YlsLoginManager.getInstance().isConnected(); } catch (Throwable ignored) {}
                        sendDebug("isConnected after cacheLogin=" + connected);
                    }

                    boolean network = false;
                    try { network = NetWorkUtil.isNetworkConnected(getReactApplicationContext()); } catch (Throwable ignored) {}
                    sendDebug("makeNewCall netAvailable=" + network);
                    // Seed a placeholder entry for the outgoing call
                    seedPlaceholderForOutgoingCall(phoneNumber);
                    // The network flag is passed through as read; false is still dialed and left
                    // to the SDK to handle.
                    YlsCallManager.getInstance().makeNewCall(phoneNumber, network);
                    sendDebug("makeNewCall invoked: " + phoneNumber);
                    // Resolving means makeNewCall returned, not that the call connected; progress
                    // arrives later as call-state events.
                    if (promise != null) promise.resolve(true);
                } catch (Throwable t) {
                    // On failure the placeholder is removed and the audio setup released, unless
                    // the SDK reports another call in progress.
                    clearPlaceholderForNumber(phoneNumber);
                    releaseCallAudioIfIdle();
                    if (promise != null) promise.reject("LINKUS_CALL_ERROR", t);
                    sendDebug("Call error: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Adds a dialing entry with id -1 to a copy of the SDK's call list and writes the copy back. A
     * null or empty number does nothing. An existing negative-id entry with the same trimmed
     * number blocks a duplicate, so dialing 100 twice before an id arrives leaves one placeholder.
     */
    private void seedPlaceholderForOutgoingCall(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) return;
        try {
            LinkedList<InCallVo> current = YlsCallManager.getInstance().getCallList();
            LinkedList<InCallVo> list = current != null ? new LinkedList<>(current) : new LinkedList<>();
            // If an existing unresolved entry for the same number exists, skip seeding
            for (InCallVo existing : list) {
                if (existing == null) continue;
                if (existing.getCallId() < 0 && numbersEqual(existing.getCallNumber(), phoneNumber)) {
                    return;
                }
            }
            // The -1 id marks the entry as unresolved; clearPlaceholderForNumber and
            // syncTrackedCalls recognize placeholders only by a negative id.
            InCallVo placeholder = new InCallVo(-1, phoneNumber, phoneNumber, System.currentTimeMillis(), true);
            placeholder.setCallState(1); // DIALING
            placeholder.setCallOut(true);
            list.add(placeholder);
            YlsCallManager.getInstance().setCallList(list);
            sendDebug("Seeded placeholder call entry for " + phoneNumber);
        } catch (Throwable t) {
            sendDebug("Failed to seed placeholder: " + t.getMessage());
        }
    }

    /**
     * Removes every negative-id entry whose trimmed number matches, working on a copy and writing
     * it back only when something was removed. Entries with a real call id are never touched, and
     * a null or empty number does nothing.
     */
    private void clearPlaceholderForNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) return;
        try {
            LinkedList<InCallVo> current = YlsCallManager.getInstance().getCallList();
            if (current == null || current.isEmpty()) return;
            LinkedList<InCallVo> list = new LinkedList<>(current);
            boolean changed = false;
            Iterator<InCallVo> it = list.iterator();
            while (it.hasNext()) {
                InCallVo vo = it.next();
                if (vo == null) continue;
                if (vo.getCallId() >= 0) continue; // only remove placeholders
                if (numbersEqual(vo.getCallNumber(), phoneNumber)) {
                    it.remove();
                    changed = true;
                }
            }
            if (changed) {
                YlsCallManager.getInstance().setCallList(list);
                sendDebug("Cleared placeholder for " + phoneNumber);
            }
        } catch (Throwable t) {
            sendDebug("Failed to clear placeholder: " + t.getMessage());
        }
    }

    /**
     * Keeps the SDK's call list in step with one state change. An entry with the same non-negative
     * id wins and ends the scan; otherwise the first negative-id entry with the same number is the
     * target. Example: the list holds placeholder (-1, 100). State 3 for id 7, number 100 adopts
     * it, giving id 7 and state 3. A later state 6 for id 7 finds it by id and removes it.
     */
    private void syncTrackedCalls(int status, int callId, String callNumber, boolean callOut) {
        try {
            LinkedList<InCallVo> existing = YlsCallManager.getInstance().getCallList();
            LinkedList<InCallVo> list = existing != null ? new LinkedList<>(existing) : new LinkedList<>();
            InCallVo target = null;
            Iterator<InCallVo> iterator = list.iterator();
            while (iterator.hasNext()) {
                InCallVo vo = iterator.next();
                if (vo == null) continue;
                if (callId >= 0 && vo.getCallId() == callId) {
                    target = vo;
                    break;
                }
                if (target == null && vo.getCallId() < 0 && numbersEqual(vo.getCallNumber(), callNumber)) {
                    target = vo;
                }
            }
            boolean changed = false;
            // On termination the matched entry is removed from the local copy, and placeholders
            // for the number are cleared through clearPlaceholderForNumber, which reads and writes
            // the SDK list itself.
            if (status == 6) { // TERMINATED
                if (target != null) {
                    iterator = list.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next() == target) {
                            iterator.remove();
                            changed = true;
                            break;
                        }
                    }
                }
                // Runs even when nothing matched, so a terminated call with no usable id still
                // clears its placeholders. When nothing was removed locally, the method returns
                // without writing the copy.
                clearPlaceholderForNumber(callNumber);
                if (!changed) {
                    return;
                }
            } else {
                if (target == null) {
                    // With no match a new entry is created; a negative incoming id is stored as
                    // -1, so the entry counts as a placeholder until a real id arrives.
                    int targetId = callId >= 0 ? callId : -1;
                    target = new InCallVo(targetId, callNumber, callNumber, System.currentTimeMillis(), callOut);
                    list.add(target);
                    changed = true;
                }
                // Each field is written only when it differs, and the list is written back only
                // when something changed, so a repeated identical state causes no write.
                if (callId >= 0 && target.getCallId() != callId) {
                    target.setCallId(callId);
                    changed = true;
                }
                if (callNumber != null && !callNumber.equals(target.getCallNumber())) {
                    target.setCallNumber(callNumber);
                    changed = true;
                }
                if (target.isCallOut() != callOut) {
                    target.setCallOut(callOut);
                    changed = true;
                }
                if (target.getCallState() != status) {
                    target.setCallState(status);
                    changed = true;
                }
                // State 5 sets the answered flag once; nothing in this class clears it again.
                if (status == 5 && !target.isAnswer()) {
                    target.setAnswer(true);
                    changed = true;
                }
            }
            if (changed) {
                YlsCallManager.getInstance().setCallList(list);
            }
        } catch (Throwable t) {
            sendDebug("syncTrackedCalls error: " + t.getMessage());
        }
    }

    /**
     * Compares after trimming whitespace, so " 100" equals "100 ". A null on either side never
     * matches, so entries without a number cannot be found by number.
     */
    private boolean numbersEqual(String first, String second) {
        if (first == null || second == null) return false;
        return first.trim().equals(second.trim());
    }

    @ReactMethod
    public void hangupCurrentCall(Promise promise) {
        try {
            // Hangs up only the first id the SDK returns, and resolves false with no hangup when
            // there is none. Resolving true means hangUpCall returned; audio teardown follows from
            // the call-state and finish callbacks.
            int[] ids = YlsCallManager.getInstance().getCallIdArrays();
            if (ids != null && ids.length > 0) {
                int callId = ids[0];
                Context context = getReactApplicationContext().getApplicationContext();
                YlsCallManager.getInstance().hangUpCall(context, callId);
                if (promise != null) promise.resolve(true);
            } else {
                if (promise != null) promise.resolve(false);
            }
        } catch (Throwable t) {
            if (promise != null) promise.reject("LINKUS_HANGUP_ERROR", t);
        }
    }

    /**
     * Maps login failure codes to text used only in the debug message; any other code gives
     * "Unknown".
     */
    private String describeLoginCode(int code) {
        switch (code) {
            case 1: return "Cannot connect to server";
            case 403: return "Invalid username/password";
            case -5: return "No response from server";
            case 407: return "Account locked";
            case 416: return "IP blocked by country defense";
            case 405: return "Client disabled";
            default: return "Unknown";
        }
    }

    /**
     * Maps logout codes to text used only in the logout debug message; any other code gives
     * "Unknown".
     */
    private String describeLogoutCode(int code) {
        switch (code) {
            case 1005: return "Account logged in elsewhere";
            case 1009: return "Account locked";
            case 1010: return "Cache login info illegal";
            case 1011: return "Cache login info empty";
            case 20008: return "Login mode changed";
            case 20083: return "IP login limit";
            case 20093: return "PBX license expired / not activated";
            case 20153: return "SDK status changed";
            case 20154: return "SDK access key changed";
            case 20014: return "Linkus disabled";
            default: return "Unknown";
        }
    }
}
