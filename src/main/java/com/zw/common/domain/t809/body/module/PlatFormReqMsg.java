/*
 * Record pairing an object type and ID with an info ID, stated length and content.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class PlatFormReqMsg {

    private Integer objectType;
    private String objectId;
    private Integer infoId;
    private Integer infoLength;
    private String infoContent;
}
