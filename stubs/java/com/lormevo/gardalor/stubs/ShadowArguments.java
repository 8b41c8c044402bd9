/*
 * Stand-in for React Native's native maps: Arguments.createMap() builds a WritableNativeMap, whose
 * library (reactnativejni) can't load on this JVM. React Native's own JavaOnlyMap takes its place.
 */
package com.lormevo.gardalor.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Arguments.class, isInAndroidSdk = false)
public class ShadowArguments {
  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
