/*
 * Holds a count field and a list of VehicleGps fixes, each stored independently of the other.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

import java.util.List;

@Data
public class ReGpsInfo {

    private Integer gnssCnt;
    private List<VehicleGps> gpsList;
}
