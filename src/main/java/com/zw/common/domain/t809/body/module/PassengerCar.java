package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class PassengerCar extends VehicleInfo {

    private String transType;
    private String vehicleNationality;
    private String vehicleType;
    private String rtpn;
    private String owersName;
    private String owersOrigId;
    private String owersTel;
    private String rtoln;
    private String vehicleMode;
    private String vehicleColor;
    private String vehicleOrigId;
    private String driverInfo;
    private String bussinessArea;
    private String banlineType;
    private String approvedSeats;
    private String origin;
    private String destination;
    private String departureSt;
    private String desSt;
}
