package com.jaltalin.linkus.service.call.vo;

import android.content.Context;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * A missed call as the core reports it, and the row MissCallState stores for it.
 */
@Entity(tableName = "miss_call")
public class MissCallVo {
    @PrimaryKey(autoGenerate = true)
    public long id;
    // 1 when already seen on another device
    public int seen;
    public long incomeTime;
    public String callerNum;
    public String callerName;
    public String callId;
    public int type;
    public String remark;

    public MissCallVo() {
    }

    @Ignore
    public MissCallVo(Context context, int seen, long incomeTime, String callerNum, String callerName, String callId, int type, String remark) {
        this.seen = seen;
        this.incomeTime = incomeTime;
        this.callerNum = callerNum;
        this.callerName = callerName;
        this.callId = callId;
        this.type = type;
        this.remark = remark;
    }
}
