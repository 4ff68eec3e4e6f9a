/*
 * Contract for an object that yields one decoded 809 message body.
 */
package com.zw.eureka809.protocol.coder.decode;

import com.zw.common.domain.t809.T809MsgBody;

/**
 * 809消息体解码
 */
public interface T809DeCodeBody {

    T809MsgBody getMsgBody();
}
