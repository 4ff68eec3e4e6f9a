/*
 * Header holder exposing only the message ID, as a nullable Integer.
 */
package com.zw.common.domain.t808;

import lombok.Data;

@Data
public class T808MsgHead {

    private Integer msgID;
}
