/*
 * Pairs a T808MsgHead header with an untyped body object through Lombok accessors.
 */
package com.zw.common.domain.t808;

import lombok.Data;

@Data
public class T808Message {

    private T808MsgHead msgHead;
    private Object msgBody;
}
