/*
 * Alarm sign record with Lombok accessors, nested inside both WarningInfo and WarnMsgCheckReq.
 */
package com.zw.common.domain.t808.adas;

import lombok.Data;

@Data
public class AlarmSign {

    private String id;
    private String time;
    private Integer serialNumber;
    private Integer count;
    private Integer reserve;
    private String alarmId;
}
