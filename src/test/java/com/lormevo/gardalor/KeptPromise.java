/*
 * Records how the code under test settles a promise so a test can read the outcome afterwards.
 * resolve stores the value, and every reject overload passes a code and a message to rejected,
 * which stores both. The fields are volatile, so a promise settled on one thread shows its result
 * to a test reading on another.
 */
package com.lormevo.gardalor;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/**
 * Plays JavaScript's side of a promise and keeps what the module settles it with. React Native's
 * own PromiseImpl builds native maps on reject, which can't load on this JVM.
 */
public class KeptPromise implements Promise {
  public volatile Object value;
  public volatile String code;
  public volatile String message;

  @Override public void resolve(Object value) { this.value = value; }
  @Override public void reject(String code, String message) { rejected(code, message); }
  @Override public void reject(String code, Throwable throwable) { rejected(code, throwable.getMessage()); }
  @Override public void reject(String code, String message, Throwable throwable) { rejected(code, message); }
  @Override public void reject(Throwable throwable) { rejected(null, throwable.getMessage()); }
  @Override public void reject(Throwable throwable, WritableMap userInfo) { rejected(null, throwable.getMessage()); }
  /**
   * A reject that carries only a code and user info stores a null message.
   */
  @Override public void reject(String code, WritableMap userInfo) { rejected(code, null); }
  @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { rejected(code, throwable.getMessage()); }
  @Override public void reject(String code, String message, WritableMap userInfo) { rejected(code, message); }
  @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) { rejected(code, message); }
  @Override public void reject(String message) { rejected(null, message); }

  private void rejected(String code, String message) {
    this.code = code;
    this.message = message;
  }

  @Override
  public String toString() {
    // The promise reads as resolved whenever code and message are both null, even after a reject:
    // reject(new Exception()) passes a null code and the exception's null message, so this prints
    // "resolved null".
    return code == null && message == null ? "resolved " + value : "rejected " + code + ": " + message;
  }
}
