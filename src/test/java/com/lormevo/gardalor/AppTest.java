/*
 * Checks that the running MainApplication includes LinkusSDKPackage and that the package yields
 * exactly one native module, named LinkusSDKBridge.
 */
package com.lormevo.gardalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lormevo.gardalor.linkus.LinkusSDKPackage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test
  public void startsMainApplicationWithTheLinkusPackage() {
    // Robolectric creates the manifest's application class, so this is the app's own
    // MainApplication.
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    // The instance manager is built on first access, with the host's package list.
    assertTrue(app.getReactNativeHost().getReactInstanceManager().getPackages().stream()
        .anyMatch(p -> p instanceof LinkusSDKPackage));

    List<NativeModule> modules = new LinkusSDKPackage().createNativeModules(new ReactApplicationContext(app));
    assertEquals(1, modules.size());
    assertEquals("LinkusSDKBridge", modules.get(0).getName());
  }
}
