/*
 * Record with a warning type and time, an AlarmSign and a String info ID.
 */
package com.zw.common.domain.t809.body.module;

import com.zw.common.domain.t808.adas.AlarmSign;

import lombok.Data;

@Data
public class WarnMsgCheckReq {

    private Integer warnType;
    private Long warnTime;
    private AlarmSign alarmSign;
    private String infoId;
}
