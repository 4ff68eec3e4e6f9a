/*
 * Reply record with an info ID, server address and credentials, a file count stored apart from the
 * WarnMsgFileInfo list, and a server type.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

import java.util.List;

@Data
public class WarnMsgFilelistAck {

    private String infoId;
    private String server;
    private Integer port;
    private String userName;
    private String password;
    private Integer fileCount;
    private List<WarnMsgFileInfo> fileInfos;
    private Integer serverType;
}
