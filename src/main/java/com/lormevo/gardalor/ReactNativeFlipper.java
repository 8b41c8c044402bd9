package com.lormevo.gardalor;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  /**
   * Does nothing; callers may invoke it in any build without effect.
   */
  public static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {
    // no-op
  }
}
