/*
 * Pairs a MsgDesc descriptor with an untyped payload object, using Lombok accessors.
 */
package com.zw.common.domain.message;

import lombok.Data;

@Data
public class Message {

    private MsgDesc desc;
    private Object data;
}
