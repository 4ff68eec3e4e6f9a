/*
 * Buffers re-uploaded vehicle GPS points per platform, grouped per vehicle under a key of platform
 * ID, plate number and plate color, and records when each platform last added a point. addGpsInfo
 * fills the buffer under a per-platform lock, getReInfo hands out the live per-vehicle map or
 * null, and clear(String) drops a platform's whole buffer.
 */
package com.zw.eureka809.manager;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.SystemTimeClock;
import com.zw.eureka809.domain.ReUpGpsInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class ReUpGpsInfoManager extends Manager {


    //结构:平台ID,<平台ID_车牌_颜色,补传数据>
    private Map<String, Map<String, ReUpGpsInfo>> reInfo = new ConcurrentHashMap<>();
    private Map<String, Long> plateCountTime = new ConcurrentHashMap<>();


    private ReUpGpsInfoManager() {

    }

    /**
     * 缓存无用数据清理
     */
    @Override
    public void cacheUselessClear() {
        clear();
    }

    public void addGpsInfo(MainVehicleInfo info, String t809PlatId, MsgUtil msgUtil, Integer protocolType) {


        // Locks on the interned platform ID, so equal IDs held in different String objects share
        // this lock.
        synchronized (t809PlatId.intern()) {
            // A new map is built when the platform has none; it reaches reInfo only through the
            // new-vehicle branch, which always runs for a new map since no key can be present in
            // it yet.
            Map<String, ReUpGpsInfo> infoMap = reInfo.getOrDefault(t809PlatId, new ConcurrentHashMap<>());
            plateCountTime.put(t809PlatId, SystemTimeClock.nowSecondTimestamp());

            // For platform "P1", plate "A123" and color 2 the key is "P1_A123_2".
            String infoKey = t809PlatId + "_" + info.getVehicleNo() + "_" + info.getVehicleColor();
            if (infoMap.containsKey(infoKey)) {
                // The message data is converted to text and parsed as JSON into a T809GpsInfo
                // before being appended.
                infoMap.get(infoKey).addGpsInfo(t809PlatId, msgUtil, protocolType, JSON.parseObject(info.getData().toString(), T809GpsInfo.class));
            } else {
                ReUpGpsInfo reUpGpsInfo = new ReUpGpsInfo();
                reUpGpsInfo.setExternalVehicleId(info.getExternalVehicleId());
                reUpGpsInfo.setVehicleNo(info.getVehicleNo());
                reUpGpsInfo.setVehicleColor(info.getVehicleColor());
                reUpGpsInfo.setDataType(4611);
                reUpGpsInfo.addGpsInfo(t809PlatId, msgUtil, protocolType, JSON.parseObject(info.getData().toString(), T809GpsInfo.class));
                infoMap.put(infoKey, reUpGpsInfo);
                reInfo.put(t809PlatId, infoMap);

            }

        }


    }

    public void clear() {
    }

    /**
     * 获取最后操作时间
     */
    public Long getLastTimeByPlateId(String t809PlatId) {
        // An unknown platform yields the current time, so the time elapsed since its last add
        // reads as zero.
        return plateCountTime.getOrDefault(t809PlatId, SystemTimeClock.nowSecondTimestamp());
    }

    public void clear(String t809PlatId) {
        reInfo.remove(t809PlatId);
    }

    public Map<String, ReUpGpsInfo> getReInfo(String t809PlatId) {
        return reInfo.get(t809PlatId);
    }
}
