/*
 * One entry pairing a warning type with a statics count.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class WarnMsgStaticsInfo {

    private Integer warnType;
    private Integer statics;
}
