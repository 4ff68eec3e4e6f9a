/*
 * Record holding a session ID and a control type.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class DownLoadMsgControl {

    private Integer sessionId;
    private Integer type;
}
