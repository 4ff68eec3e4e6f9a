/*
 * Converts a JSON string or any object into an instance of clazz with fastjson; null stays null.
 */
package com.zw.common.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON conversion helpers (fastjson).
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static Object stringToObject(Object source, Class<?> clazz) {
        if (source == null) {
            return null;
        }
        if (source instanceof String) {
            return JSON.parseObject((String) source, clazz);
        }
        // Non-string sources are serialized first, so a map or another bean maps onto clazz by
        // property name.
        return JSON.parseObject(JSON.toJSONString(source), clazz);
    }
}
