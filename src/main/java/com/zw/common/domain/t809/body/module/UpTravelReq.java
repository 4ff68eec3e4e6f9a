/*
 * Record holding a command type, a time range and a protocol type.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class UpTravelReq {

    private Integer commandType;
    private Long beginTime;
    private Long endTime;
    private Integer protocolType;
}
