/*
 * Record holding a single monitor telephone number as text.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class MonitorReq {

    private String monitorTel;
}
