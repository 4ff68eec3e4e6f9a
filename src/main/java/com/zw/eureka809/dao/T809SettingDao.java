/*
 * Reads and updates rows of t809_platform with JdbcTemplate. getPlatform builds its query from
 * optional filters with bound parameters and maps columns onto T809PlatformParam by name. Each
 * update method changes status columns of one row selected by ID. An ID that matches no row makes
 * the update change nothing, without an error.
 */
package com.zw.eureka809.dao;

import com.zw.common.domain.t809.T809PlatformParam;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * 上级平台配置(t809_platform,每个上级平台一行)
 */
@Repository
public class T809SettingDao {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * id为空时查询全部平台,status为空时不按服务状态过滤
     */
    public List<T809PlatformParam> getPlatform(String id, Integer status) {
        // "1 = 1" lets each optional filter start with AND, whichever filters come before it.
        StringBuilder sql = new StringBuilder("SELECT * FROM t809_platform WHERE 1 = 1");
        List<Object> args = new ArrayList<>();
        // Blank IDs count as absent, so an empty or whitespace ID returns every platform.
        if (StringUtils.isNotBlank(id)) {
            sql.append(" AND id = ?");
            args.add(id);
        }
        if (status != null) {
            sql.append(" AND server_status = ?");
            args.add(status);
        }
        // BeanPropertyRowMapper matches snake_case columns such as server_status to camelCase
        // properties.
        return jdbcTemplate.query(sql.toString(), new BeanPropertyRowMapper<>(T809PlatformParam.class), args.toArray());
    }

    public void updateOpenService(String id) {
        // Sets only server_status to 1 and leaves the link status columns unchanged.
        jdbcTemplate.update("UPDATE t809_platform SET server_status = 1 WHERE id = ?", id);
    }

    public void updateAllStatus(String id) {
        // Resets the service, main link, branch link and main client flags to 0 in one statement.
        jdbcTemplate.update("UPDATE t809_platform SET server_status = 0, main_status = 0, branch_status = 0,"
                + " main_client = 0 WHERE id = ?", id);
    }

    public void updateMainStatus(String id, Integer status) {
        jdbcTemplate.update("UPDATE t809_platform SET main_status = ? WHERE id = ?", status, id);
    }

    public void updateBranchStatus(String id, Integer status) {
        jdbcTemplate.update("UPDATE t809_platform SET branch_status = ? WHERE id = ?", status, id);
    }

    public void updateMainClientStatus(String id, Integer status) {
        jdbcTemplate.update("UPDATE t809_platform SET main_client = ? WHERE id = ?", status, id);
    }
}
