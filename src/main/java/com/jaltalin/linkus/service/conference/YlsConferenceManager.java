package com.jaltalin.linkus.service.conference;

import android.content.Context;

import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.service.login.YlsLoginManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the status of each conference this extension takes part in.
 */
public class YlsConferenceManager {
    private static volatile YlsConferenceManager instance;

    final Map<String, Integer> conferenceStatus = new ConcurrentHashMap<>();
    private volatile Map<String, Integer> exceptionStatus = new HashMap<>();

    public static YlsConferenceManager getInstance() {
        if (instance == null) {
            synchronized (YlsConferenceManager.class) {
                if (instance == null) {
                    instance = new YlsConferenceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the status only when the event is about this extension.
     */
    public void conferenceStatusChange(Context context, String conferenceId, String number, int status) {
        if (!number.equals(YlsLoginManager.getInstance().getMyExtension())) {
            LogUtil.i("conference %s status %d for %s ignored", conferenceId, status, number);
            return;
        }
        conferenceStatus.put(conferenceId, status);
        LogUtil.i("conference %s status %d", conferenceId, status);
    }

    /**
     * After a reconnect, takes the statuses kept from before the drop as possibly stale.
     */
    public void checkConferenceException() {
        exceptionStatus = new HashMap<>(conferenceStatus);
        for (Map.Entry<String, Integer> entry : exceptionStatus.entrySet()) {
            LogUtil.w("conference %s status %d kept from before the drop", entry.getKey(), entry.getValue());
        }
    }

    /**
     * Drops each stale status that no event has renewed since the reconnect.
     */
    public void updateAllConferenceStatusInThread() {
        final Map<String, Integer> stale = exceptionStatus;
        new Thread(() -> {
            for (Map.Entry<String, Integer> entry : stale.entrySet()) {
                if (conferenceStatus.remove(entry.getKey(), entry.getValue())) {
                    LogUtil.w("conference %s status %d dropped", entry.getKey(), entry.getValue());
                }
            }
        }).start();
    }
}
