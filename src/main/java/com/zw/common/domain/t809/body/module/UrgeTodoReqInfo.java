/*
 * Record with a warning time, source references and a supervisor end time, level, name, phone and
 * email.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class UrgeTodoReqInfo {

    private Long wranTime;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    private Long supervisiorEndTime;
    private Integer supervisiorLevel;
    private String supervisior;
    private String supervisiorTel;
    private String supervisiorEmail;
}
