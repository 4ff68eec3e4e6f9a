/*
 * Body holding two authorize codes and a data type, extending T809MsgBody.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

@Data
public class AgingPwdUpData extends T809MsgBody {

    private String authorizeCode1;
    private String authorizeCode2;
    private Integer dataType;
}
