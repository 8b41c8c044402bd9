/*
 * Base for the SDK tests. Before each test it starts a PbxServer with serial SN7 and builds
 * LinkusSDKModule from LinkusSDKPackage on a React context whose event emitter only records
 * events. Tests drive the module through call and login, read events by name, and wait with await
 * or idle. After each test it waits for the queues, logs out and closes the PbxServer.
 */
package com.jaltalin.linkus.utils;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.lormevo.gardalor.KeptPromise;
import com.lormevo.gardalor.linkus.LinkusSDKModule;
import com.lormevo.gardalor.linkus.LinkusSDKPackage;
import com.lormevo.gardalor.stubs.PbxServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The module as React Native gets it from LinkusSDKPackage, with JavaScript's events kept, on a
 * PBX stand-in with 1001 (secret, records "start"/"yes"), 1002 and 1003.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkFixture {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Name and data of each event in arrival order; the list is copy-on-write because events may
     * be added from other threads while a test reads.
     */
    protected final List<Object[]> events = new CopyOnWriteArrayList<>();
    protected PbxServer pbx;
    protected LinkusSDKModule module;

    @Before
    public void startPhone() throws IOException {
        pbx = new PbxServer("SN7", "1001:secret:2:1,1002:other,1003:third");
        // The emitter's emit(name, data) only records the pair.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> events.add(new Object[] {name, data});
        ReactApplicationContext reactContext = new ReactApplicationContext(app) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                // Every JS module request gets the emitter, so a cast to any interface other than
                // the emitter's fails.
                return jsInterface.cast(emitter);
            }
        };
        module = (LinkusSDKModule) new LinkusSDKPackage().createNativeModules(reactContext).get(0);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void stopPhone() throws IOException {
        // The queues are drained first, so no task the test started is still running while the SDK
        // logs out and the PbxServer closes.
        idle();
        YlsCall.logout();
        YlsLoginManager.getInstance().logoutEnd(app);
        pbx.close();
    }

    protected static KeptPromise call(Consumer<KeptPromise> method) {
        KeptPromise promise = new KeptPromise();
        // The promise is returned as soon as the method returns, whether it is settled or not.
        method.accept(promise);
        return promise;
    }

    /** Logs in as 1001 and waits until the SDK's queues are done with what the login started. */
    protected KeptPromise login(String password) {
        KeptPromise promise = call(p -> module.loginWithConfig(pbx.getHost(), pbx.getPort(), "1001", password, p));
        idle();
        return promise;
    }

    protected List<ReadableMap> events(String name) {
        // Data is cast to ReadableMap, so an event sent with null data yields a null entry.
        return events.stream().filter(e -> e[0].equals(name)).map(e -> (ReadableMap) e[1]).collect(Collectors.toList());
    }

    protected boolean debugged(String text) {
        return events("LinkusSDK_Debug").stream().anyMatch(m -> m.getString("message").contains(text));
    }

    /** The file's text, or "" while it can't be read. */
    protected static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            return "";
        }
    }

    public static void await(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 s: a condition that turns true after 9.9 s still passes,
        // and one still false after 10 s fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until both queues of ThreadPoolManager are empty. */
    public static void idle() {
        ThreadPoolManager queues = ThreadPoolManager.getInstance();
        await(() -> {
            // Both locks are taken because add and next change the lists under them. The head
            // stays in its list until its task calls clear, so empty lists mean the tasks have
            // finished, not merely started.
            synchronized (queues.sdkList) {
                synchronized (queues.callList) {
                    return queues.sdkList.isEmpty() && queues.callList.isEmpty();
                }
            }
        });
    }
}
