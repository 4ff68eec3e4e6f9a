/*
 * Body carrying a platform ID, a time range, three nullable counters and a data type and length,
 * extending T809MsgBody.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

@Data
public class UpManageMsgRsp extends T809MsgBody {

    private Integer dataType;
    private Integer dataLength;
    private String platformId;
    private Long startTime;
    private Long endTime;
    private Integer loseDymamicSum;
    private Integer disconnectNum;
    private Integer disconnectTime;
}
