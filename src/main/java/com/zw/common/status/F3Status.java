/*
 * Forwarding states that F3StatusRecorder writes into its log line.
 */
package com.zw.common.status;

public enum F3Status {
    F3_SENT, F3_FORWARD_FAIL, F3_FORWARD_SUCCESS
}
