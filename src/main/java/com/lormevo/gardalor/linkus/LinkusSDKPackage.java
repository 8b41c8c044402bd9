/*
 * React Native calls createNativeModules and createViewManagers on this package when it builds its
 * instance.
 */
package com.lormevo.gardalor.linkus;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands LinkusSDKModule ("LinkusSDKBridge") to React Native. It has no view managers.
 */
public class LinkusSDKPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Builds a new module on each call, bound to the given context; the tests and the example take
    // it as element 0.
    return Collections.<NativeModule>singletonList(new LinkusSDKModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
