/*
 * Record naming an enterprise and a person, with an info ID, length and content.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class EnterpriseOnDutyReq {

    private String enterprise;
    private String gangman;
    private Integer infoId;
    private Integer infoLength;
    private String infoContent;
}
