/*
 * Record holding a maximum speed, duration, minimum rest and set time.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class VehicleFatigueThresholdReq {

    private Integer maxSpeed;
    private Integer duration;
    private Integer minRest;
    private Long setTime;
}
