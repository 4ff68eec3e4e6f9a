/*
 * Writes one info log line per forwarding status, giving type, identification, platform, status
 * and epoch milliseconds separated by bars.
 */
package com.zw.common.status;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 记录终端数据的转发状态
 */
@Component
public class F3StatusRecorder {
    private static final Logger log = LoggerFactory.getLogger(F3StatusRecorder.class);

    public void record(String identification, String platformId, Date time, F3Status status, ForwardType type) {
        // Records without an identification are skipped silently. Time must be non-null because
        // its millisecond value is logged.
        if (identification == null) {
            return;
        }
        log.info("{}转发状态:{}|{}|{}|{}", type, identification, platformId, status, time.getTime());
    }
}
