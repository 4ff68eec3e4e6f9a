/*
 * Body carrying a login result and a verify code, extending T809MsgBody.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

@Data
public class LoginAck extends T809MsgBody {

    private Integer result;
    private Integer verifyCode;
}
