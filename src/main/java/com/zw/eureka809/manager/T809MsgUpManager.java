/*
 * Holds two static thread-safe maps shared across the process. The private constructor prevents
 * instances, and entries stay until removed explicitly.
 */
package com.zw.eureka809.manager;

import com.zw.common.domain.t809.body.module.ElectronicWaybill;
import com.zw.common.domain.t809.body.module.T809DriverInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * F3上报的驾驶员信息和电子运单,key 车牌号,用于直接应答上级平台的0x920A/0x920B
 */
public class T809MsgUpManager {

    public static final Map<String, T809DriverInfo> t809DriverInfoMap = new ConcurrentHashMap<>();

    public static final Map<String, ElectronicWaybill> electronicWaybillMap = new ConcurrentHashMap<>();

    private T809MsgUpManager() {
    }
}
