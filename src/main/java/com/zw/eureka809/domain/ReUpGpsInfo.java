/*
 * Collects one vehicle's positions for a resend, then hands out a counted snapshot. Adding and
 * snapshotting synchronize on the same list, so a position added concurrently either appears in a
 * snapshot or waits for the next one.
 */
package com.zw.eureka809.domain;

import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.utils.MsgUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 一辆车待补传(0x1203)的定位数据
 */
@Data
public class ReUpGpsInfo {

    private String externalVehicleId;
    private String vehicleNo;
    private Integer vehicleColor;
    private Integer dataType;
    private final List<VehicleGps> gpsList = new ArrayList<>();

    public void addGpsInfo(String t809PlatId, MsgUtil msgUtil, Integer protocolType, T809GpsInfo gpsInfo) {
        synchronized (gpsList) {
            gpsList.add(gpsInfo.getGps());
        }
    }

    public ReGpsInfo getGpsInfoList() {
        synchronized (gpsList) {
            // Returns null rather than an empty report when nothing is queued.
            if (gpsList.isEmpty()) {
                return null;
            }
            ReGpsInfo reGpsInfo = new ReGpsInfo();
            reGpsInfo.setGnssCnt(gpsList.size());
            // The copy lets the caller send the positions while more are added; the list itself is
            // not cleared here.
            reGpsInfo.setGpsList(new ArrayList<>(gpsList));
            return reGpsInfo;
        }
    }
}
