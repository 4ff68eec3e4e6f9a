/*
 * Record holding a control type, a fastTime value and a Long date time.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class DownPlaybackMsgControl {

    private Integer controlType;
    private Integer fastTime;
    private Long dateTime;
}
