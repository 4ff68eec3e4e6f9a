/*
 * Record holding a duty person name, an info ID and a result.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class EnterpriseHandleAck {

    private String dutyman;
    private Integer infoId;
    private Integer result;
}
