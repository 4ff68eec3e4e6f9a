/*
 * Drains a FeginQueue on a worker thread, sending each message through FeginClient.workSendMessage
 * until the thread is interrupted. A message stays held in a local variable until a send succeeds,
 * so a failed send retries the same message after five seconds instead of dropping it. An empty
 * queue also waits five seconds before it is polled again.
 */
package com.zw.eureka809.work;

import com.zw.common.domain.message.Message;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.queue.FeginQueue;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeginWorker implements Runnable {
    private Logger log = LoggerFactory.getLogger(FeginWorker.class);
    private FeginQueue queue;
    private FeginClient feginClient;

    public FeginWorker(FeginQueue queue, FeginClient feginClient) {
        this.feginClient = feginClient;
        this.queue = queue;
    }

    @Override
    public void run() {
        Message msg = null;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (Objects.isNull(msg)) {
                    msg = this.queue.getMsg();
                }

                if (Objects.isNull(msg)) {
                    TimeUnit.SECONDS.sleep(5);
                    continue;
                }
                //发送数据
                if (this.feginClient.workSendMessage(msg)) {
                    // Clearing only on success makes the next pass fetch a new message.
                    msg = null;
                } else {
                    TimeUnit.SECONDS.sleep(5);
                }
            } catch (InterruptedException e) {
                // 恢复中断标志，使循环退出
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // The held message is retried on the next pass with no pause.
                log.error("FEGIN-发送数据出错：{}", e.getMessage(), e);
            }


        }

    }
}
