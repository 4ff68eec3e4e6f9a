package com.zw.eureka809.manager;

/**
 * 缓存管理
 */
public abstract class Manager {

    /**
     * 缓存无用数据清理
     */
    public abstract void cacheUselessClear();
}
