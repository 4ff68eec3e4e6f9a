/*
 * Body listing SnInforms entries with a series total and length; the total is stored separately,
 * not derived from the list.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

import java.util.List;

@Data
public class ManageMsgSnInform extends T809MsgBody {

    private Integer dateType;
    private Integer dataLength;
    private Integer seriesTotal;
    private List<SnInforms> informsList;
}
