/*
 * Supervision request record: warning source, type and time, supervision ID, end time, level and
 * supervisor contact details.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class SupervisionReq {

    private Integer warnSrc;
    private Integer warnType;
    private Long warnTime;
    private Integer supervisionId;
    private Long supervisionEndTime;
    private Integer supervisionLevel;
    private String supervisor;
    private String supervisionTel;
    private String supervisionEmal;
}
