/*
 * Body pairing vehicle plate and color with a data type, stated length and untyped data; mirrors
 * MainVehicleInfo without externalVehicleId.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

@Data
public class BranchVehicleInfo extends T809MsgBody {

    private String vehicleNo;
    private Integer vehicleColor;
    private Integer dataType;
    private Integer dataLength;
    private Object data;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
}
