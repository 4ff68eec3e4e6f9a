/*
 * Destination codes for messages sent toward F3; MsgUtil copies the numeric value into
 * MsgDesc.sendType.
 */
package com.zw.common.paasenum;

/**
 * 推送给F3平台的消息去向
 */
public enum MessageSendTypeEnum {
    TO_FLINK(1),
    TO_PLATFORM(2),
    TO_DEVICE(3);

    public final Integer value;

    MessageSendTypeEnum(Integer value) {
        this.value = value;
    }
}
