/*
 * Body carrying a start and an end time as Long values.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

@Data
public class DownManageMsgReq extends T809MsgBody {

    private Long startTime;
    private Long endTime;
}
