/*
 * Record holding a message sequence, priority, stated length and text content.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class VehicleMsgReq {

    private Integer msgSequence;
    private Integer msgPriority;
    private Integer msgLength;
    private String msgContent;
}
