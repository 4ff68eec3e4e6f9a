package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class GoodsVanInfo extends VehicleInfo {

    private String transType;
    private String traction;
    private String trailerVin;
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
    private String guardsInfo;
    private String approvedTonnage;
    private String dgType;
    private String cargoName;
    private String cargoTonnage;
    private String transportOrigin;
    private String transportDes;
    private String tssl;
}
