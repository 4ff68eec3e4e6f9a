/*
 * Record holding producer ID, terminal model, terminal ID and SIM code, all as text.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class UpRegister {

    private String producerId;
    private String terminalModelType;
    private String terminalId;
    private String terminalSimcode;
}
