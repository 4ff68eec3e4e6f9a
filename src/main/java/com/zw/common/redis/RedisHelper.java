/*
 * Wraps Jedis around one connection pool built from redis.host and redis.port. Every method
 * borrows a connection in try-with-resources, selects the requested database, runs one command or
 * a SCAN loop, and returns the connection to the pool on exit. The select before each command
 * matters because pooled connections keep whichever database an earlier caller selected.
 */
package com.zw.common.redis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

@Component
public class RedisHelper {

    private final JedisPool pool;

    public RedisHelper(@Value("${redis.host}") String host, @Value("${redis.port}") int port) {
        this.pool = new JedisPool(host, port);
    }

    public String get(String key, int dbIndex) {
        try (Jedis jedis = pool.getResource()) {
            jedis.select(dbIndex);
            return jedis.get(key);
        }
    }

    public void set(String key, String value, int dbIndex) {
        try (Jedis jedis = pool.getResource()) {
            jedis.select(dbIndex);
            jedis.set(key, value);
        }
    }

    public Set<String> scanKeys(String pattern, int count, int dbIndex) {
        Set<String> keys = new HashSet<>();
        try (Jedis jedis = pool.getResource()) {
            jedis.select(dbIndex);
            // COUNT is only a hint for each SCAN step, while MATCH filters keys, for example with
            // RedisKeyVariable's wildcard pattern.
            ScanParams params = new ScanParams().match(pattern).count(count);
            String cursor = ScanParams.SCAN_POINTER_START;
            // Loops until Redis returns cursor "0", the same value used to start. Results are
            // gathered into a set because SCAN can return a key more than once.
            do {
                ScanResult<String> result = jedis.scan(cursor, params);
                keys.addAll(result.getResult());
                cursor = result.getCursor();
            } while (!ScanParams.SCAN_POINTER_START.equals(cursor));
        }
        return keys;
    }

    public List<String> getList(Collection<String> keys, int dbIndex) {
        List<String> list = new ArrayList<>();
        // Returns early because Redis rejects MGET with no keys.
        if (keys.isEmpty()) {
            return list;
        }
        try (Jedis jedis = pool.getResource()) {
            jedis.select(dbIndex);
            for (String value : jedis.mget(keys.toArray(new String[0]))) {
                // Missing keys come back as null and are dropped, so the list can be shorter than
                // keys and positions no longer match: keys a, b, c with b absent give the values
                // of a and c only.
                if (value != null) {
                    list.add(value);
                }
            }
        }
        return list;
    }
}
