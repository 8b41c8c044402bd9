/*
 * Stand-in for React Native's native loading: SoLoader.init and the JS engine's libraries can't
 * load on this JVM, so nothing is loaded. JavaScript never runs here.
 */
package com.lormevo.gardalor.stubs;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {
  }

  @Implementation
  protected static boolean loadLibrary(String name) {
    return true;
  }
}
