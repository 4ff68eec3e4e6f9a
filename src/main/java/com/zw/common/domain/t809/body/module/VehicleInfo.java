/*
 * Base for PassengerCar and GoodsVanInfo and the type ExchangeVehicleInfo holds; every field is a
 * String, vehicleColor included, unlike the Integer color fields on the message bodies.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 车辆静态信息,客运车辆和货运车辆共有的字段
 */
@Data
public class VehicleInfo {

    private String vin;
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
}
