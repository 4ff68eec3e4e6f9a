/*
 * One entry of ManageMsgSnInform's list: a time, a message serial and a data type.
 */
package com.zw.common.domain.t809.body;

import lombok.Data;

@Data
public class SnInforms {

    private Long time;
    private Integer msgSn;
    private Integer dataType;
}
