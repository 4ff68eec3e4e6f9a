/*
 * Maps vehicle colors between 809 codes and platform codes for each protocol type, using one
 * static map that is filled when the class loads and again on each initColor call. The data comes
 * from a JSON file under the working directory, or from the bundled classpath copy when that file
 * is missing, unreadable or empty. Both lookups return the input color unchanged when no mapping
 * exists.
 */
package com.zw.eureka809.cache;

import cn.hutool.core.io.resource.ClassPathResource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.CollectionUtils;

/**
 * @description: 车辆颜色工具类
 */
public class VehicleColorUtil {

	// 车辆颜色缓存
	private static final Map<String, Integer> VEHICLE_COLOR_CACHE = new ConcurrentHashMap<>();

	static {
		initColor();
	}

	/**
	 * 初始化车辆颜色缓存
	 * 
	 */
	public static void initColor() {
		// The relative path is resolved against the process working directory, so this file is
		// only used when the service starts in the directory that contains home/template.
		JSONObject vehicleColors = jsonRead("./home/template/vehicle_colors.json");
		if (CollectionUtils.isEmpty(vehicleColors)) {
			vehicleColors = getDefaultData();
		}
		// If both sources yield nothing, the clear is skipped and the cache keeps what it held
		// before, which is nothing on the first load.
		if (!CollectionUtils.isEmpty(vehicleColors)) {
			final JSONObject finalVehicleColors = vehicleColors;
			VEHICLE_COLOR_CACHE.clear();
			finalVehicleColors.keySet().forEach(protocolType -> {
				List<String> colors = (List<String>) finalVehicleColors.get(protocolType);
				colors.forEach(colorStr -> {
					// Each entry is split into the 809 color and then the platform color. For
					// protocol type 1, the entry "2_5" maps key 1_toPlat_2 to 5 and key 1_to809_5
					// to 2. A later entry with the same color overwrites the earlier one.
					String[] colorStrs = colorStr.split("_");
					// 809转平台
					VEHICLE_COLOR_CACHE.put(protocolType + "_toPlat_" + colorStrs[0], Integer.valueOf(colorStrs[1]));
					// 平台转809
					VEHICLE_COLOR_CACHE.put(protocolType + "_to809_" + colorStrs[1], Integer.valueOf(colorStrs[0]));
				});
			});
		}
	}

	/**
	 * 809颜色转平台颜色
	 * 
	 * @param protocolType 协议类型
	 * @param color        809颜色
	 * @return int
	 */
	public static int t809ColorToPlatColor(int protocolType, int color) {
		// With that entry, t809ColorToPlatColor(1, 2) returns 5, and an unmapped color such as 7
		// comes back as 7.
		return VEHICLE_COLOR_CACHE.getOrDefault(protocolType + "_toPlat_" + color, color);
	}

	/**
	 * 平台颜色转809颜色
	 * 
	 * @param protocolType 协议类型
	 * @param color        平台颜色
	 * @return int
	 */
	public static int platColorToT809Color(int protocolType, int color) {
		return VEHICLE_COLOR_CACHE.getOrDefault(protocolType + "_to809_" + color, color);
	}

	/**
	 * 读取json文件的数据
	 *
	 * @param filePath 文件地址
	 * @return com.alibaba.fastjson.JSONObject
	 */
	private static JSONObject jsonRead(String filePath) {
		try {
			// A missing file returns null, so initColor falls back to the classpath copy.
			return readJsonFile(new Scanner(new File(filePath), "utf-8"));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * 读取项目中默认的数据
	 *
	 * @return com.alibaba.fastjson.JSONObject
	 */
	private static JSONObject getDefaultData() {
		ClassPathResource classPathResource = new ClassPathResource("template/vehicle_colors.json");
		return readJsonFile(new Scanner(classPathResource.getStream(), "utf-8"));
	}

	/**
	 * 读取json文件的内容
	 *
	 * @param scanner
	 * @return com.alibaba.fastjson.JSONObject
	 */
	private static JSONObject readJsonFile(Scanner scanner) {
		JSONObject vehicleColors = null;
		StringBuilder buffer = new StringBuilder();
		try {
			while (scanner.hasNextLine()) {
				buffer.append(scanner.nextLine());
			}
			vehicleColors = JSON.parseObject(buffer.toString());
		} catch (Exception e) {
			// Any read or parse error returns null, and the finally block still closes the
			// scanner.
			return vehicleColors;
		} finally {
			if (Objects.nonNull(scanner)) {
				scanner.close();
			}
		}
		return vehicleColors;
	}

}
