/*
 * Key templates for per-platform message serial numbers, filled with String.format; the wildcard
 * form suits RedisHelper.scanKeys.
 */
package com.zw.common.redis;

public final class RedisKeyVariable {

    /**
     * 上级平台各子业务类型的消息流水号: 平台ID, 子业务类型
     */
    public static final String SUPERIOR_809_PLATFORM_MSGSN = "superior_809_platform_msgsn:%s:%s";

    /**
     * 某平台全部子业务类型的消息流水号
     */
    public static final String SUPERIOR_809_PLATFORM_MSGSN_ALL = "superior_809_platform_msgsn:%s:*";

    private RedisKeyVariable() {
    }
}
