/*
 * Record holding a warning source, type, time and length-tagged content.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class ReadyWarn {

    private Integer warnSrc;
    private Integer warnType;
    private Long warnTime;
    private Integer warnLength;
    private String warnContent;
}
