package com.lormevo.gardalor;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

  /**
   * The name of the JS component that React Native renders in this activity.
   */
  @Override
  protected String getMainComponentName() {
    return "gardalor";
  }
}
