/*
 * Runs the periodic jobs for T809 forwarding. These call toQueueT809UpExgMsgHistoryLocation, start
 * SendMessageWorker runs to drain T809MessageQueue, reconnect links and send status notices,
 * restart Kafka pulling threads, log and email how recently each platform fetched data, and send
 * position-count statistics. All jobs except sendLocationCount iterate over the platforms listed
 * by T809Manager. Pulling and draining cooperate through T809MessageQueue: pulling restarts only
 * while the backlog is under its limits, and draining starts once the main channel can send.
 */
package com.zw.eureka809.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.TotalSendBreak;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.SystemTimeClock;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.component.F3ExecutorPoolCom;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.T809MessageQueue;
import com.zw.eureka809.utils.EmailUtil;
import com.zw.eureka809.work.SendMessageWorker;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 处理服务
 */
@Component
public class QuartScheduledService {

    private Logger log = LoggerFactory.getLogger(QuartScheduledService.class);

    @Autowired
    public T809Manager t809Manager;
    @Autowired
    private F3ExecutorPoolCom f3ExecutorPoolCom;
    @Autowired
    public MsgUtil msgUtil;

    @Autowired
    private EmailUtil emailUtil;

    /**
     * 定时监控redis状态
     */
    @Scheduled(fixedDelay = 10000)
    public void redisMonitorStatusByTimeWorker() {
        // Runs 10 s after the previous run ends (fixedDelay), so a slow pass delays the next one
        // instead of overlapping it.
        t809Manager.getAllPlatformIdList().stream().forEach(platformId -> t809Manager.toQueueT809UpExgMsgHistoryLocation(platformId));
    }

    /**
     * 监控缓存消息并开启补传消费线程
     */
    @Scheduled(fixedDelay = 3000)
    public void overtimeToMessageWorker() {
        // Runs every 3 s; a return inside the lambda skips only the current platform, and the
        // per-platform try/catch keeps one failure from stopping the rest.
        t809Manager.getAllPlatformIdList().stream().forEach(platformId -> {
            try {
                int dataCount = T809MessageQueue.getQueueNewCount(platformId);
                if (dataCount < 1) {
                    return;
                }
                if (!t809Manager.isSendMessageToMainChannel(platformId)) {
                    return;
                }
                // A worker starts only when messages are queued, the main channel can send, and
                // createReissueWork also returns true.
                if (!t809Manager.createReissueWork(platformId)) {
                    return;
                }
                // The name labels each run with its platform and start time for the pool and the
                // log.
                String runnableName = "REISSUE_MESSAGE_T809_" + platformId + "-" + DateTimeUtil.getNowTimeToyymmddhhmmss();
                f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable(runnableName,
                        new SendMessageWorker(t809Manager, platformId, runnableName));
                log.info("线程:{} 开启,预计补传消费数据:{}", runnableName, dataCount);
            } catch (Exception ex) {
                log.error("监控获取kafka消息线程状态异常:{}", ex.getMessage(), ex);
            }
        });
    }


    /**
     * 每2小时打印转发状态数据
     */
    @Scheduled(cron = "0 0 0/2 * * *")//每2小时打印转发状态数据
    public void printPlatformInfo() {
        // Runs at second 0, minute 0 of every second hour from midnight; now is read once so all
        // platforms in a pass are measured against the same instant.
        Long nowTime = SystemTimeClock.nowSecondTimestamp();
        t809Manager.getAllPlatformList().stream().forEach(platForm -> {

            String plateId = platForm.getPlatformParam().getId();
            // Last Kafka fetch time in seconds, defaulting to -1 when the platform has never
            // fetched.
            Long lastTimestamp = PublicVariable.GET_KAFKA_LAST_TIME_CACHE.getOrDefault(plateId, -1L);
            long timeDifference = nowTime - lastTimestamp;
            String centerId = String.valueOf(platForm.getPlatformParam().getCenterId());
            String message = "正常";
            String lastTime = DateTimeUtil.getTimeStampToyymmddhhmmss(lastTimestamp * 1000L);
            // A platform that never fetched reports a zero gap; otherwise a gap over 300 s is
            // flagged and emailed, e.g. last fetch at 1000 and now 1400 gives 400 and triggers the
            // email.
            if (lastTimestamp < 0) {
                message = "平台暂未获取消息";
                timeDifference = 0L;
            } else if (timeDifference > 300) {
                message = "疑是异常";
                String errorMsg = "最后一次刷新kafka数据时间:" + lastTime + ",距当前时间相差:" + timeDifference;
                emailUtil.sendEmail("平台[" + platForm.getPlatformParam().getPlatformName() + "|" + centerId + "]转发数据疑是异常", errorMsg);
            }

            log.info("平台:{}|{}|{};最后一次刷新kafka数据时间:{},距当前时间相差:{};{}",
                    plateId, platForm.getPlatformParam().getPlatformName(),
                    centerId, lastTime
                    , timeDifference,
                    message);
        });
    }

    /**
     * 定时重连主从链路
     */

    @Scheduled(fixedDelay = 30000)
    public void reconnectionMainLink() {
        //重置颜色
        VehicleColorUtil.initColor();
        t809Manager.getAllPlatformList().stream().forEach(platForm -> {
            T809PlatformParam platformParam = platForm.getPlatformParam();
            String platformId = platformParam.getId();
            // Reconnects only when isAllowMainLink permits; the status notices below run whether
            // or not a reconnect happened.
            if (t809Manager.isAllowMainLink(platformId)) {
                //主链路重连
                log.info("[{}]({})客户端进行断线重连:{}",platformParam.getIp(),platformParam.getCenterId(),platformId);
                t809Manager.startT809Client(platformParam);
            }
            // Main and branch statuses are checked independently, so a platform with both equal to
            // 1 gets two notices, one with channel 1 and one with channel 2.
            if (platformParam.getMainStatus() == 1) {
                //主通知消息通道
                t809Manager.noticePlatformStatusInfo(platformParam, 1, 9);
            }
            if (platformParam.getBranchStatus() == 1) {
                //从通知消息通道
                t809Manager.noticePlatformStatusInfo(platformParam, 2, 9);
            }
        });
    }


    /**
     * 定时监控获取kafka消息线程
     */
    @Scheduled(initialDelay = 10000, fixedDelay = 15000)
    public void overtimeKafkaWorker() {
        // First run comes 10 s after startup, then each run starts 15 s after the previous one
        // ends.
        t809Manager.getAllPlatformList().stream().forEach(platForm -> {
            try {
                String plateId = platForm.getPlatformParam().getId();
                T809PlatformParam platformParam = platForm.getPlatformParam();
                int centerId = platformParam.getCenterId();
                // A platform is skipped when its main channel cannot send or when PublicVariable
                // already reports its id.
                if (!t809Manager.isSendMessageToMainChannel(plateId) || PublicVariable.isExistByPlatformId(plateId)) {
                    return;
                }
                // Pulling restarts only while the global backlog is under 20000 and this platform
                // holds at most 500 queued messages; otherwise the over-limit notice is logged and
                // the next pass retries.
                if (T809MessageQueue.isAllowGetKafka(plateId)) {
                    t809Manager.openT809KafkaThread(plateId, centerId, false);
                    return;
                }
                StringBuilder msg = new StringBuilder();
                msg.append("平台:").append(plateId).append("，");
                msg.append("接入码:").append(centerId).append("，");
                msg.append("缓存数据超限，暂不进行获取新的数据");
                log.info(msg.toString());
            } catch (Exception ex) {
                log.error("监控获取kafka消息线程状态异常:{}", ex.getMessage(), ex);
            }
        });
    }

    @Scheduled(cron = "${scheduled.sxUpTotalSendBackMsg}")
    public void sendLocationCount(){
        // On the cron set by scheduled.sxUpTotalSendBackMsg, reports each counted platform's total
        // from its recorded beginTime to now; keys without a T809PlatformParam are skipped.
        SystemCache.LOCATION_COUNT_MAP.keySet().stream().forEach(plateId->{
            //启用平台才会统计
            T809PlatformParam param = t809Manager.getT809PlatformParamByPlateId(plateId);
            if(Objects.isNull(param)){
                return;
            }
            JSONObject json = SystemCache.LOCATION_COUNT_MAP.get(plateId);
            TotalSendBreak totalSendBreak = new TotalSendBreak();
            totalSendBreak.setEndTime(SystemTimeClock.nowSecondTimestamp());
            totalSendBreak.setStartTime(json.getLong("beginTime"));
            totalSendBreak.setTotal(json.getInteger("count"));
            log.info("T809发送[{}][{}]位置信息统计:{}", param.getIp(), param.getCenterId(), JSON.toJSONString(totalSendBreak));
            // The message id stays 0 unless the protocol maps to one: type 4 uses 0x1101 and types
            // accepted by get2019ProtocolType use 0x9101; when it stays 0 nothing is sent.
            int msgId = 0;
            switch ( param.getProtocolType()) {
                case 4:
                    msgId = 0x1101;
                    break;
                default:
                    if (T809ConstantUtil.get2019ProtocolType( param.getProtocolType())) {
                        msgId = 0x9101;
                    }
                    break;
            }
            if (msgId > 0) {
                //主动上传补传信息量统计
                T809Message message = msgUtil.getT809Message(msgId, param.getCenterId(),totalSendBreak);
                t809Manager.sendMessageToMainChannel(message,plateId);
            }

        });
    }

}
