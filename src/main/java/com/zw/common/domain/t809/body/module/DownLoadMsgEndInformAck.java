/*
 * Record holding a result code and a session ID.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class DownLoadMsgEndInformAck {

    private Integer result;
    private Integer sessionId;
}
