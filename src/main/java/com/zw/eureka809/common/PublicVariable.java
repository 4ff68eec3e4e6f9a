/*
 * Holds static per-platform state that the whole service shares. The push status is 2 when data
 * may be sent and 1 once addGetkafkaStatusWork has run, and it is removed when sending stops. The
 * last heartbeat times are used to judge whether a platform is still present.
 */
package com.zw.eureka809.common;

import com.zw.common.utils.SystemTimeClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description: 809公共变量
 */
public class PublicVariable {
	public static final String DEFAULT_BRANCH_IP = "0.0.0.0";

	/**
	 * 300 * 1000 * 24 evaluates to 7,200,000.
	 */
	public static final Integer CHECK_T809_GPS_TIME = 300 * 1000 * 24;

	// 平台获取数据的状态
	private static final Map<String, Integer> GET_KAFKA_STATUS_CACHE = new ConcurrentHashMap<>();

	// 网路层本地缓存的当前平台获取平台数据的最后一次心跳包时间
	public static Map<String, Long> GET_KAFKA_LAST_TIME_CACHE = new ConcurrentHashMap<>();

	// 网路层本地缓存的当前平台消息流水号队列
	public static Map<String, String> T809_MSGSN_QUEUE = new ConcurrentHashMap<>();

	public static void closeT809SendStatus(String platformId) {
		GET_KAFKA_STATUS_CACHE.remove(platformId);
	}

	/**
	 * 设置状态为获取平台数据
	 * 
	 * @param platformId
	 */
	public static void setGetkafkaStatusWorking(String platformId) {
		GET_KAFKA_STATUS_CACHE.put(platformId, 2);
	}

	/**
	 * 设置状态为可处理
	 * 
	 * @param platformId
	 */
	public static void addGetkafkaStatusWork(String platformId) {
		GET_KAFKA_STATUS_CACHE.put(platformId, 1);
	}

	/**
	 * 前置机是否推送数据给平台
	 * 
	 * @param platformId
	 */
	public static boolean isAllowGetByPlatformId(String platformId) {
		return GET_KAFKA_STATUS_CACHE.getOrDefault(platformId, -1) == 2;
	}

	public static boolean isExistByPlatformId(String platformId) {
		Long nowTime = SystemTimeClock.nowSecondTimestamp();
		// A platform with no recorded time uses now, so the difference is 0 and the platform
		// counts as present.
		Long lastTime = GET_KAFKA_LAST_TIME_CACHE.getOrDefault(platformId, nowTime);
		long timeDifference = nowTime - lastTime;
		// 连续100s未收到心跳包
		if (GET_KAFKA_STATUS_CACHE.containsKey(platformId) && timeDifference > 100) {
			// 移除平台获取数据状态
			GET_KAFKA_STATUS_CACHE.remove(platformId);
			return Boolean.TRUE;
		}
		// Times are in seconds. A 120-second gap with a status recorded removes the status and
		// still returns true. The same gap without a status returns false, and a 20-second gap
		// returns true.
		return timeDifference < 30;
	}

}
