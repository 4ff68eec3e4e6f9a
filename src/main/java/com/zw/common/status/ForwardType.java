/*
 * Forwarding type label logged by F3StatusRecorder; T809 is its only value.
 */
package com.zw.common.status;

public enum ForwardType {
    T809
}
