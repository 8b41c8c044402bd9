/*
 * Runs a full session from Java as a Robolectric test. It starts a PbxServer and builds the bridge
 * module with an emitter that prints events. It then logs in, checks the login state, calls the
 * number, answers on the PBX side, shows the microphone notification and hangs up. Each system
 * property falls back to the PbxServer's own host and port or to the 1001/1002 defaults.
 */
package com.lormevo.gardalor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lormevo.gardalor.linkus.LinkusSDKModule;
import com.lormevo.gardalor.linkus.LinkusSDKPackage;
import com.lormevo.gardalor.linkus.MicroPhoneService;
import com.lormevo.gardalor.stubs.PbxServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;

/**
 * The example: does React Native's part for LinkusSDKBridge on the PBX stand-in, printing each
 * promise and every device event. Its inputs are system properties (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() throws Exception {
    // try-with-resources closes the PbxServer when the run ends or fails.
    try (PbxServer pbx = new PbxServer("EXAMPLE", System.getProperty("accounts", "1001:secret,1002:secret"))) {
      String server = System.getProperty("server", pbx.getHost());
      int port = Integer.getInteger("port", pbx.getPort());
      String extension = System.getProperty("extension", "1001");
      String password = System.getProperty("password", "secret");
      String number = System.getProperty("number", "1002");
      System.out.println("PBX stand-in on " + pbx.getHost() + ":" + pbx.getPort());

      CountDownLatch finished = new CountDownLatch(1);
      // Prints each event's data as a map; a CallFinish event also releases the latch.
      DeviceEventManagerModule.RCTDeviceEventEmitter js = (name, data) -> {
        System.out.println("event " + name + " " + (data == null ? "" : ((ReadableMap) data).toHashMap()));
        if (name.equals("LinkusSDK_CallFinish")) {
          finished.countDown();
        }
      };
      Application app = RuntimeEnvironment.getApplication();
      ReactApplicationContext reactContext = new ReactApplicationContext(app) {
        @Override
        public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
          return jsInterface.cast(js);
        }
      };
      LinkusSDKModule module = (LinkusSDKModule) new LinkusSDKPackage().createNativeModules(reactContext).get(0);
      shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

      print("loginWithConfig", p -> module.loginWithConfig(server, port, extension, password, p));
      print("isLoggedInAndroid", module::isLoggedInAndroid);
      print("makeCallWithConfig", p -> module.makeCallWithConfig(server, port, extension, password, number, p));
      // Makes up to 60 tries, 50 ms apart (about 3 s), for the PBX to answer the dialled number,
      // and stops early once answer succeeds.
      for (int i = 0; i < 60 && !pbx.answer(number); i++) {
        Thread.sleep(50);
      }
      Intent started = shadowOf(app).getNextStartedService();
      // A null intent, meaning no service was started, skips the notification step.
      if (started != null) {
        MicroPhoneService service = Robolectric.buildService(MicroPhoneService.class, started).create().startCommand(0, 1).get();
        System.out.println("MicroPhoneService notification: "
            + shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
      }
      // Keeps the call connected for half a second before the hang-up.
      Thread.sleep(500);
      print("hangupCurrentCall", module::hangupCurrentCall);
      // Waits up to 3 s for CallFinish; a timeout is ignored, and the run ends either way.
      finished.await(3, TimeUnit.SECONDS);
    }
  }

  private static void print(String method, Consumer<KeptPromise> call) {
    KeptPromise promise = new KeptPromise();
    call.accept(promise);
    // The promise's text is printed straight after the method returns, so a result settled later
    // is not shown.
    System.out.println(method + " " + promise);
  }
}
