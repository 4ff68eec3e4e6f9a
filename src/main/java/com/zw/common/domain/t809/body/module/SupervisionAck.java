/*
 * Supervision answer record with handling details, warning source and type, an embedded
 * WarningInfo and message serial references; every field is nullable.
 */
package com.zw.common.domain.t809.body.module;

import com.zw.common.domain.t808.adas.WarningInfo;

import lombok.Data;

@Data
public class SupervisionAck {

    private Integer supervisionId;
    private Integer result;
    private String alarmId;
    private Integer method;
    private String operator;
    private String company;
    private Integer warnSrc;
    private Integer warnType;
    private WarningInfo warningInfo;
    private Integer msgSn;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
}
