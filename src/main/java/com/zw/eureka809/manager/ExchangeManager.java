/*
 * Keeps one exchange request per vehicle in a concurrent map, along with a volatile active flag
 * that is visible across threads. addExchangeInfo pulls the requested start and end times out of
 * the request data and stores them with the request. A later entry for the same vehicle replaces
 * the earlier one. getInfoMap exposes the live map, so callers iterating it see concurrent
 * changes.
 */
package com.zw.eureka809.manager;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.body.ExchangeManagerInfo;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ExchangeVehicleReq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 车辆定位信息交换申请(0x1207)的记录,主链路登录成功后重新申请
 */
@Component
public class ExchangeManager {

    private volatile boolean active;

    /**
     * key 车牌号-车牌颜色
     */
    private final Map<String, ExchangeManagerInfo> infoMap = new ConcurrentHashMap<>();

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void addExchangeInfo(MainVehicleInfo info) {
        // info.getData() is re-parsed through JSON, so any data whose properties match
        // ExchangeVehicleReq yields its start and end times.
        ExchangeVehicleReq req = JSON.parseObject(JSON.toJSONString(info.getData()), ExchangeVehicleReq.class);
        ExchangeManagerInfo managerInfo = new ExchangeManagerInfo();
        managerInfo.setInfo(info);
        managerInfo.setStartTime(req.getStartTime());
        managerInfo.setEndTime(req.getEndTime());
        // For example, vehicle number X with color 2 gives the key "X-2"; removeExchangeInfo
        // expects a key in the same form.
        infoMap.put(info.getVehicleNo() + "-" + info.getVehicleColor(), managerInfo);
    }

    public void removeExchangeInfo(String key) {
        infoMap.remove(key);
    }

    public Map<String, ExchangeManagerInfo> getInfoMap() {
        return infoMap;
    }

    public void clear() {
        infoMap.clear();
    }
}
