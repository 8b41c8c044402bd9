/*
 * Outcome of one request: success value, failure code, or thrown exception.
 */
package com.jaltalin.linkus.service.callback;

public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(int errCode);

    void onException(Throwable throwable);
}
