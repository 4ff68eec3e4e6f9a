/*
 * Descriptor fields carried beside a payload in Message; every field is a nullable wrapper or
 * String with Lombok accessors.
 */
package com.zw.common.domain.message;

import lombok.Data;

@Data
public class MsgDesc {

    private String monitorId;
    private String t809PlatId;
    private Integer sendType;
    private Integer msgID;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
}
