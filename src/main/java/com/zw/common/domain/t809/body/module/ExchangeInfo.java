/*
 * Body holding a data type, a primitive length that defaults to 0 and a fastjson JSONObject
 * payload.
 */
package com.zw.common.domain.t809.body.module;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

@Data
public class ExchangeInfo extends T809MsgBody {

    private Integer dataType;
    private long dataLength;
    private JSONObject data;
}
