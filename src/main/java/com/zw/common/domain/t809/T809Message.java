/*
 * Pairs a T809MsgHead header with a body typed as plain Object, through Lombok accessors.
 */
package com.zw.common.domain.t809;

import lombok.Data;

@Data
public class T809Message {

    private T809MsgHead msgHead;
    private Object msgBody;
}
