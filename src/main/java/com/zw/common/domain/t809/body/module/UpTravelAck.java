/*
 * Record holding a command type and raw data bytes.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class UpTravelAck {

    private Integer commandType;
    private byte[] traveldataInfo;
}
