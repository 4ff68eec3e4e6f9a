/*
 * Driver record with name, ID, licence and organization, plus source data type and serial.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class T809DriverInfo {

    private String driverName;
    private String driverId;
    private String licence;
    private String orgName;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
}
