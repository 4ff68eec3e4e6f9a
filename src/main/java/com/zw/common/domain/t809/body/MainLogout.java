/*
 * Body carrying a user ID and a password, extending T809MsgBody.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

@Data
public class MainLogout extends T809MsgBody {

    private String userID;
    private String password;
}
