/*
 * Request record naming an enterprise and a contact person with phone and email, a deadline, a
 * level and length-tagged info content.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class EnterpriseHandleReq {

    private String enterprise;
    private String gangman;
    private String tel;
    private String email;
    private Long deadTime;
    private Integer level;
    private Integer infoId;
    private Integer infoLength;
    private String infoContent;
}
