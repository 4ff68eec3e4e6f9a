/*
 * Wraps a list of WarnMsgStaticsInfo type-and-count entries.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

import java.util.List;

@Data
public class WarnMsgStaticsAck {

    private List<WarnMsgStaticsInfo> list;
}
