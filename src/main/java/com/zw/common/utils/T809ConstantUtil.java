/*
 * Recognizes which protocol type codes use the 2019 message layout; T809DataDecoder relies on this
 * to decide whether a head carries an extra 8-byte time.
 */
package com.zw.common.utils;

import java.util.Set;

/**
 * JT/T 809 protocol type classification.
 */
public final class T809ConstantUtil {

    /**
     * 2019协议中位厂商报警上报格式(EnUpWarnMsg19ZhongWei)的协议类型
     */
    public static final int ZHONG_WEI_PROTOCOL_TYPE = 1092;

    private static final Set<Integer> PROTOCOL_TYPES_2019 = Set.of(100, 1091, ZHONG_WEI_PROTOCOL_TYPE, 2302);

    private T809ConstantUtil() {
    }

    /**
     * Null, and any code outside the fixed set of four, returns false.
     */
    public static boolean get2019ProtocolType(Integer protocolType) {
        return protocolType != null && PROTOCOL_TYPES_2019.contains(protocolType);
    }
}
