/*
 * Builds two kinds of message objects. The first is outgoing JT/T 809 messages, where only the
 * head's message ID and center ID are set. The second is Message envelopes for F3, whose MsgDesc
 * carries the message ID, platform ID and a send-type code. Every envelope goes through
 * getMessage, which fills those same descriptor fields. The device variant also stores the
 * original body's data type and the head's serial number, so that a later device reply can be
 * matched. The static helper reads a channel's remote host.
 */
package com.zw.common.utils;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.paasenum.MessageSendTypeEnum;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

import org.springframework.stereotype.Component;

/**
 * 809消息及推送给F3平台的消息组装
 */
@Component
public class MsgUtil {

    /**
     * 平台状态变更通知,F3据此重新读取平台配置和链路状态
     */
    public static final int PLATFORM_STATUS_MSG_ID = 49162;

    /**
     * The overloads differ only in which of center ID and body stay null.
     */
    public T809Message getT809Message(int msgId, Integer centerId) {
        return getT809Message(msgId, centerId, null);
    }

    public T809Message getT809Message(int msgId, T809MsgBody body) {
        return getT809Message(msgId, null, body);
    }

    /**
     * Only the message ID and center ID are set on the head; length, serial number and the other
     * head fields are left to later code.
     */
    public T809Message getT809Message(int msgId, Integer centerId, T809MsgBody body) {
        T809MsgHead head = new T809MsgHead();
        head.setMsgID(msgId);
        head.setMsgGNSSCenterId(centerId);
        T809Message message = new T809Message();
        message.setMsgHead(head);
        message.setMsgBody(body);
        return message;
    }

    public Message getT809ToPlateStatusMsg(String platformId) {
        // The platform ID serves both as a descriptor field and as the message data.
        return getMessage(PLATFORM_STATUS_MSG_ID, platformId, MessageSendTypeEnum.TO_PLATFORM, platformId);
    }

    public Message getToPlateMsg(T809Message message, String platformId) {
        // The whole 809 message becomes the data, under send type TO_PLATFORM, code 2.
        return getMessage(message.getMsgHead().getMsgID(), platformId, MessageSendTypeEnum.TO_PLATFORM, message);
    }

    /**
     * 需终端执行的指令,带上原子业务类型和流水号,终端应答经/receivef3/message回传时据此应答上级平台
     */
    public Message getToDeviceMessage(T809Message message, String platformId) {
        Message toDevice = getMessage(message.getMsgHead().getMsgID(), platformId, MessageSendTypeEnum.TO_DEVICE, message);
        if (message.getMsgBody() != null) {
            // Reads the body's dataType property through a JSON round trip, so any body class with
            // that property works; a body without it yields null.
            toDevice.getDesc().setSourceDataType(JSON.parseObject(JSON.toJSONString(message.getMsgBody())).getInteger("dataType"));
        }
        // Keeps the serial number that the superior platform used, which is needed to answer it
        // later.
        toDevice.getDesc().setSourceMsgSn(message.getMsgHead().getMsgSN());
        return toDevice;
    }

    /**
     * Stores sendType.value, the numeric code, rather than the enum itself.
     */
    private Message getMessage(Integer msgId, String platformId, MessageSendTypeEnum sendType, Object data) {
        MsgDesc desc = new MsgDesc();
        desc.setMsgID(msgId);
        desc.setT809PlatId(platformId);
        desc.setSendType(sendType.value);
        Message message = new Message();
        message.setDesc(desc);
        message.setData(data);
        return message;
    }

    public static String getDomainNameByChannel(Channel channel) {
        // Expects an inet socket address; getHostString returns the host name or literal address
        // without a reverse lookup.
        return ((InetSocketAddress) channel.remoteAddress()).getHostString();
    }
}
