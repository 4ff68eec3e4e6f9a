/*
 * One file entry: name, type, size and URL.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class WarnMsgFileInfo {

    private String fileName;
    private Integer fileType;
    private Integer fileSize;
    private String fileUrl;
}
