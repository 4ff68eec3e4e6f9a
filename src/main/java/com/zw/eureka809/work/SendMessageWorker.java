/*
 * Resends queued T809 messages for one platform id through T809Manager's main channel while the
 * manager reports reissue work for that id. Each message is taken from the static T809MessageQueue
 * and kept until it is sent. A failed send, or the main channel no longer accepting messages,
 * invalidates the reissue work for that id.
 */
package com.zw.eureka809.work;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.T809MessageQueue;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendMessageWorker implements Runnable {
    private Logger log = LoggerFactory.getLogger(SendMessageWorker.class);
    private T809Manager t809Manager;
    private String plateId;
    private String runnableName;

    public SendMessageWorker(T809Manager t809Manager, String platId, String runnableName) {
        this.t809Manager = t809Manager;
        this.plateId = platId;
        this.runnableName = runnableName;
    }

    @Override
    public void run() {
        T809Message t809Message = null;
        int sendSum = 0;
        try {
            log.info("线程:{} 开始进行数据补传", this.runnableName);
            while (t809Manager.isReissueWork(plateId)) {
                try {
                    if (!t809Manager.isSendMessageToMainChannel(plateId)) {
                        t809Manager.invalidateReissueWork(plateId);
                        return;
                    }
                    if (Objects.isNull(t809Message)) {
                        t809Message = T809MessageQueue.getMsg(plateId);
                    }
                    if (t809Manager.sendMessageToMainChannel(t809Message, plateId)) {
                        sendSum++;
                        t809Message = null;
                    } else {
                        // The unsent message stays in t809Message, so it is retried on the next
                        // pass or returned to the queue when the loop ends.
                        t809Manager.invalidateReissueWork(plateId);
                    }
                } catch (Exception ex) {
                    log.error("发送补传数据异常:{}", ex.getMessage(), ex);
                }

            }
        } finally {
            // A message that was fetched but not sent, including on the early return, goes back on
            // the queue so it is not lost.
            if (Objects.nonNull(t809Message)) {
                T809MessageQueue.sendMsg(t809Message);
            }
            // Runs on every exit path, so reissue work is marked invalid whenever this worker
            // stops.
            t809Manager.invalidateReissueWork(plateId);
            log.info("线程:{};结束数据补传,共补传数据:{}", this.runnableName, sendSum);
        }
    }
}
