/*
 * Warning report record covering source, type and times, driver, level, position, speed and
 * direction values, content, and a platform and vehicle identity. Every field is a nullable
 * wrapper or String, so absent values stay null rather than zero.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class UpWarn {

    private Integer warnSrc;
    private Integer warnType;
    private Long warnTime;
    private Long startTime;
    private Long endTime;
    private String alarmId;
    private String driver;
    private String driverNo;
    private Integer level;
    private Integer lon;
    private Integer lat;
    private Integer altitude;
    private Integer vec1;
    private Integer vec2;
    private Integer status;
    private Integer direction;
    private String infoContent;
    private Integer infoId;
    private String platformId;
    private Integer drvLineId;
    private String vehicleNo;
    private Integer vehicleColor;
}
