/*
 * Called through YlsCallManager.request. The row is written before the listener is told, and each
 * step is skipped on its own when its target is null.
 */
package com.jaltalin.linkus.service.call.callState;

import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.MissCallVo;
import com.jaltalin.linkus.service.callback.ActionCallback;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.service.wcdb.AppDatabase;
import com.jaltalin.linkus.service.wcdb.DatabaseManager;

/**
 * Stores a missed call in the account's database, when one is open, and reports it when unseen.
 */
public class MissCallState {

    public void handle(MissCallVo missCallVo) {
        LogUtil.i("missCall caller=%s seen=%d", missCallVo.callerNum, missCallVo.seen);
        AppDatabase database = DatabaseManager.getInstance().getDatabase();
        // A null database skips only the insert; the notice below still runs.
        if (database != null) {
            database.missCallDao().insert(missCallVo);
        }
        ActionCallback actionCallback = YlsCallManager.getInstance().getActionCallback();
        // Any seen value other than 0 is stored without a notice.
        if (missCallVo.seen == 0 && actionCallback != null) {
            actionCallback.onMissCallArrive(missCallVo.callerNum);
        }
    }
}
