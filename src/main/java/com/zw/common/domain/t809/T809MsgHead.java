/*
 * Header record with Lombok accessors plus one derived read-only view of the message ID.
 */
package com.zw.common.domain.t809;

import lombok.Data;

@Data
public class T809MsgHead {

    private String platId;
    private Integer msgID;
    private Integer msgGNSSCenterId;
    private Integer msgSN;
    private Long time;
    private Integer protocolType;
    private String identification;
    private String serverIp;
    private Integer msgLength;
    private byte[] versionFlag;
    private Integer encryptFlag;
    private Long encryptKey;

    /**
     * Formats msgID as uppercase hex padded to at least four digits, e.g. 4097 gives 0x1001;
     * returns null when msgID is unset.
     */
    public String getMsgIdHex() {
        return msgID == null ? null : String.format("0x%04X", msgID);
    }
}
