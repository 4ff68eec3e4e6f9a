/*
 * Wraps a MainVehicleInfo with a start and end time; it does not extend T809MsgBody.
 */
package com.zw.common.domain.t809.body;

import lombok.Data;

@Data
public class ExchangeManagerInfo {

    private MainVehicleInfo info;
    private Long startTime;
    private Long endTime;
}
