/*
 * Lombok data holder for one pending Redis write: key, value and target database.
 */
package com.zw.common.redis.domain;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class RedisBean {

    private String key;
    private String value;
    private int dbIndex;
}
