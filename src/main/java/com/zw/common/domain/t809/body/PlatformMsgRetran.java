/*
 * Record of a data type, serial total, start and end serials and a time; unlike sibling bodies, it
 * does not extend T809MsgBody.
 */
package com.zw.common.domain.t809.body;

import lombok.Data;

@Data
public class PlatformMsgRetran {

    private Integer retranDataType;
    private Integer serialTotal;
    private Integer startSerial;
    private Integer endSerial;
    private Long time;
}
