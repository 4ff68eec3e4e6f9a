/*
 * Extends VehicleInfo with area, line type, seat and route fields; Lombok's equals compares only
 * the fields declared here.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class PassengerCar extends VehicleInfo {

    private String bussinessArea;
    private String banlineType;
    private String approvedSeats;
    private String origin;
    private String destination;
    private String departureSt;
    private String desSt;
}
