/*
 * Keeps per-platform runtime state in static maps: the latest 809 serial number for each data
 * type, raw packets, and a daily location count. Every serial-number update is written to memory
 * and queued for Redis. getDataTypeMaxMsgSn reads memory first, then Redis, to hand out the next
 * number, and getMsgSnsByPlateId restores stored numbers from Redis and keeps the larger value.
 */
package com.zw.eureka809.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.config.SystemConfig;
import com.zw.common.redis.RedisBeanQueue;
import com.zw.common.redis.RedisHelper;
import com.zw.common.redis.RedisKeyVariable;
import com.zw.common.redis.domain.RedisBean;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.SystemTimeClock;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @description: 系统缓存信息
 */

@Component
public class SystemCache {
	private static final Logger logger = LoggerFactory.getLogger(SystemCache.class);
	@Autowired
	private RedisHelper redisHelper;

	@Autowired
	private SystemConfig systemConfig;

	// 车辆的定位次数
	public static Map<String, JSONObject> LOCATION_COUNT_MAP = new ConcurrentHashMap<>();

	// 当前平台推送的809消息流水号,在本地缓存一份、redis存一份
	public static Map<String, Map<Integer, JSONObject>> T809_DATA_TYPE_MSG_SN_MAP = new ConcurrentHashMap<>();

	// 分包缓存，车辆平台做存储原始报文
	public static Map<String, byte[]> PLATE_DATA_TYPE_MSG_SN_MAP = new ConcurrentHashMap<>();

	/**
	 * Returns null when nothing is stored under the key, which includes every call made while
	 * storage809Cache is off.
	 */
	public byte[] getPlateDataTypeMsgSn(String plateId, Integer dataType, Integer msgSn) {
		String key = plateId + "_" + dataType + "_" + msgSn;
		return PLATE_DATA_TYPE_MSG_SN_MAP.get(key);
	}

	/**
	 * The key joins the three values with underscores, so platform P, data type 4609 and serial 3
	 * give P_4609_3. A later packet with the same key replaces the earlier one.
	 */
	public void setPlateDataTypeMsgSn(String plateId, Integer dataType, Integer msgSn, byte[] bytes) {
		String key = plateId + "_" + dataType + "_" + msgSn;
		// 开启809缓存存储时才在内存中保存原始报文
		if (systemConfig.isStorage809Cache()) {
			PLATE_DATA_TYPE_MSG_SN_MAP.put(key, bytes);
		}
	}

	public void setDataTypeMsgSn(String plateId, int dataType, Integer msgSn, Long time) {
			// With a null time nothing is cached or queued, so getDataTypeMaxMsgSn returns the
			// same number again on the next call.
			if(null == time){
				logger.info("{}设置子业务类型:{};消息编号：{}；失败，未设置系统时间", plateId, dataType, msgSn);
				return;
			}

			// 设置缓存
			// The inner map is created at most once per platform, so concurrent first writers share it.
			Map<Integer, JSONObject> msgSnMap = T809_DATA_TYPE_MSG_SN_MAP.computeIfAbsent(plateId,
					key -> new ConcurrentHashMap<>(80));
			JSONObject json = new JSONObject();
			json.put("dataType", dataType);
			json.put("plateId", plateId);
			json.put("msgSn", msgSn);
			json.put("time", time);

			msgSnMap.put(dataType, json);
			String redisKey = String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, plateId, dataType);
			// The same record is also queued to Redis, so the serial number can be restored
			// through getMsgSnsByPlateId.
			RedisBeanQueue.putRedisBean(new RedisBean(redisKey, json.toJSONString(), 5));

	}

	/**
	 * 获取子业务消息最大编号并加1
	 * 1、先从本地缓存T809_DATA_TYPE_MSG_SN_MAP获取
	 * 2、如果不存在从redis中获取
	 *
	 * @param plateId 车辆平台
	 * @return
	 */
	public synchronized Integer getDataTypeMaxMsgSn(String plateId, int dataType, Long time) {
		// 从缓存中获取最新的消息编号
		Map<Integer, JSONObject> msgSnMap = T809_DATA_TYPE_MSG_SN_MAP.get(plateId);
		// A data type found in neither memory nor Redis starts at 0, and that 0 is recorded so the
		// next call returns 1.
		Integer msgSn = 0;
		if (msgSnMap != null && msgSnMap.containsKey(dataType)) {
			msgSn = msgSnMap.get(dataType).getInteger("msgSn");
			// In memory a stored 41 yields 42, which is also written back, and a stored MAX_VALUE
			// wraps to 0. Because the method is synchronized, callers of it on one instance cannot
			// get the same number from this read-increment-write.
			if (msgSn >= Integer.MAX_VALUE) {
				msgSn = 0;
				setDataTypeMsgSn(plateId, dataType, msgSn, time);
				return msgSn;
			} else {
				msgSn = msgSn + 1;
				setDataTypeMsgSn(plateId, dataType, msgSn, time);
				return msgSn;
			}
		}
		// 从redis中获取
		String redisStr = redisHelper.get(String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, plateId, dataType), 5);
		if (StringUtils.isBlank(redisStr)) {
			setDataTypeMsgSn(plateId, dataType, msgSn, time);
			return msgSn;
		}
		JSONObject jsonObject = JSON.parseObject(redisStr);

		// The stored value is compared before adding 1, so MAX_VALUE cannot overflow to a negative
		// number; a value that would reach MAX_VALUE wraps to 0.
		msgSn = jsonObject.getInteger("msgSn");
		if (msgSn >= Integer.MAX_VALUE - 1) {
			msgSn = 0;
		} else {
			msgSn = msgSn + 1;
		}

		setDataTypeMsgSn(plateId, dataType, msgSn, time);
		return msgSn;
	}

	/**
	 *
	 * @param plateId 车辆平台
	 * @param dataType 子业务类型
	 * @return
	 */
	public JSONObject getDataTypeMaxMsgSnNotSet(String plateId, int dataType) {
		// 从缓存中获取最新的消息编号
		Map<Integer, JSONObject> msgSnMap = T809_DATA_TYPE_MSG_SN_MAP.get(plateId);
		// Reads memory only and changes nothing. A null result means no number is held locally for
		// that data type.
		if (msgSnMap != null && msgSnMap.containsKey(dataType)) {
			return msgSnMap.get(dataType);
		}
		return null;
	}

	public static void addLocationCount(String plateId) {
		JSONObject json = LOCATION_COUNT_MAP.get(plateId);
		// beginTime is kept in seconds. A platform seen for the first time starts at count 0 and
		// leaves this method with count 1.
		Long nowTime = System.currentTimeMillis() / 1000;

		if (json == null) {
			json = new JSONObject();
			json.put("beginTime", nowTime);
			json.put("count", 0);
		}
		// 判断是否是当天, 不是当天则重新计数
		if (!DateTimeUtil.isToday(json.getLong("beginTime"))) {
			// Counting restarts when DateTimeUtil.isToday reports that the stored beginTime is not
			// today.
			json.put("beginTime", nowTime);
			json.put("count", 0);
		}
		// A count at MAX_VALUE wraps, so the stored count becomes 1.
		int count = json.getIntValue("count");
		if (count >= Integer.MAX_VALUE) {
			count = 0;
		}
		json.put("count", (count + 1));
		json.put("plateId", plateId);
		LOCATION_COUNT_MAP.put(plateId, json);

	}

	/**
	 * Unlike addLocationCount, this keeps any existing count and beginTime and only sets lastTime
	 * and the platform id.
	 */
	public static void initLocationCount(String plateId) {
		JSONObject json = LOCATION_COUNT_MAP.get(plateId);
		if (json == null) {
			json = new JSONObject();
			json.put("beginTime", SystemTimeClock.nowSecondTimestamp());
			json.put("count", 0);
		}
		json.put("lastTime", SystemTimeClock.nowSecondTimestamp());
		json.put("plateId", plateId);
		LOCATION_COUNT_MAP.put(plateId, json);
	}

	/**
	 * plateId中获取所有消息流水号
	 */
	public void getMsgSnsByPlateId(String plateId) {
		Set<String> keys = redisHelper.scanKeys(
				String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN_ALL, plateId), 255, 5);
		if (keys == null || keys.size() == 0) {
			return;
		}
		// 排除不需要恢复的子业务类型流水号记录
		keys.remove(String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, plateId, 0x1402));
		keys.remove(String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, plateId, 0x1403));
		keys.remove(String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, plateId, 0x1202));
		// The keys for data types 0x1402, 0x1403 and 0x1202 were removed above, so their numbers
		// are not restored.
		List<String> list = redisHelper.getList(keys, 5);
		for (String str : list) {
			JSONObject json = JSONObject.parseObject(str);
			// 与本地缓存中的值比较，取大的值
			JSONObject oldMsgSn = getDataTypeMaxMsgSnNotSet(plateId, json.getInteger("dataType"));
			// The Redis value wins when no local value exists or the local one is not larger.
			// Local 7 with Redis 9 stores 9, and local 12 with Redis 9 keeps 12. The write goes
			// through setDataTypeMsgSn, so the record is queued to Redis again.
			if(oldMsgSn == null || oldMsgSn.getInteger("msgSn") <= json.getInteger("msgSn")){
				setDataTypeMsgSn(plateId, json.getInteger("dataType"),
						json.getInteger("msgSn"),
						json.getLong("time"));
			}
		}
	}

}
