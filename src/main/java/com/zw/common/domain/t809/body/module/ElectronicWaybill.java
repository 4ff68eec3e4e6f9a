/*
 * Record holding waybill text, its stated length and source data references.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class ElectronicWaybill {

    private String ewaybillInfo;
    private Integer ewaybillLength;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
}
