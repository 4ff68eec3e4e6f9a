/*
 * Record holding a channel ID and an avitemType value.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class RealVideoMsg {

    private Integer channelId;
    private Integer avitemType;
}
