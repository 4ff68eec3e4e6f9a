package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Position fix record: date and time as separate integer parts, longitude, latitude, three vec
 * values, direction, altitude, state and alarm, plus two text time fields. Nothing here derives
 * the text times from the parts, so each must be set on its own.
 */
@Data
public class VehicleGps {

    private Integer excrypt;
    private Integer day;
    private Integer month;
    private Integer year;
    private Integer hour;
    private Integer minute;
    private Integer second;
    private Integer lon;
    private Integer lat;
    private Integer vec1;
    private Integer vec2;
    private Integer vec3;
    private Integer direction;
    private Integer altitude;
    private Integer state;
    private Integer alarm;
    private String GPSTime;
    private String locationTime;
}
