/*
 * Base for body encoders: subclasses receive the message head and the T809Manager through the
 * constructor and build the body buffer in toBody.
 */
package com.zw.eureka809.protocol.coder.encode;

import com.zw.common.domain.t809.T809MsgHead;
import com.zw.eureka809.manager.T809Manager;

import io.netty.buffer.ByteBuf;

/**
 * 809消息体编码
 */
public abstract class T809EnCodeMsg {

    protected T809MsgHead head;

    protected T809Manager manager;

    protected T809EnCodeMsg(T809MsgHead head, T809Manager manager) {
        this.head = head;
        this.manager = manager;
    }

    /**
     * 未转义、未加密的消息体,由调用方释放
     */
    public abstract ByteBuf toBody();
}
