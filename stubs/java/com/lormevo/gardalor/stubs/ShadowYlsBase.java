/*
 * Stand-in for the SDK's native core (see ShadowYlsCall): the natives of YlsBase that the Java
 * layer calls. The audio settings are kept; the record settings come from the PBX stand-in.
 */
package com.lormevo.gardalor.stubs;

import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.service.base.vo.ResultVo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = YlsBase.class, isInAndroidSdk = false)
public class ShadowYlsBase {
  static volatile String projectPath;
  static volatile int[] echo;
  static volatile int agc;
  static volatile int noise;

  @Implementation
  protected static int startEventListener(Object context) {
    ShadowYlsCall.context = context;
    return 0;
  }

  @Implementation
  protected static ResultVo getCallRecordStatus() {
    return ShadowYlsCall.result(ShadowYlsCall.request("REC"));
  }

  @Implementation
  protected static void setProjectPath(String path) {
    projectPath = path;
  }

  @Implementation
  protected static int echoSetting(int echoCancellation, int echoCancellationLevel) {
    echo = new int[] {echoCancellation, echoCancellationLevel};
    return 0;
  }

  @Implementation
  protected static int agcSetting(int agcSetting) {
    agc = agcSetting;
    return 0;
  }

  @Implementation
  protected static int noiseSetting(int noiseSuppressionLevel) {
    noise = noiseSuppressionLevel;
    return 0;
  }
}
