package com.drasalin.framework.application.redis;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Redis 缓存、分布式锁、原子操作服务接口
 * <p>
 * 提供键值对缓存、哈希字段操作、分布式锁、原子递增、ZSet（按分数范围删除）能力。
 */
public interface IRedisService {

    /**
     * 当前 Redis 是否可用
     *
     * @return 是否启用
     */
    boolean isEnabled();

    /**
     * 设置键值对（无 TTL）
     *
     * @param key   键
     * @param value 值
     * @param <T>   值类型
     */
    <T> void set(String key, T value);

    /**
     * 设置键值对（带 TTL）
     *
     * @param key   键
     * @param value 值
     * @param ttl   过期时长
     * @param <T>   值类型
     */
    <T> void set(String key, T value, Duration ttl);

    /**
     * 获取键值对
     *
     * @param key  键
     * @param type 值类型（用于反序列化）
     * @param <T>  值类型
     * @return 值，不存在时返回 null
     */
    <T> T get(String key, Class<T> type);

    /**
     * 删除键
     *
     * @param key 键
     * @return 是否删除了键
     */
    boolean delete(String key);

    /**
     * 判断键是否存在
     *
     * @param key 键
     * @return 是否存在
     */
    boolean exists(String key);

    /**
     * 原子递增
     *
     * @param key   键
     * @param delta 递增量
     * @return 递增后的值
     */
    long increment(String key, long delta);

    /**
     * 设置哈希字段
     *
     * @param key   哈希键
     * @param field 字段名
     * @param value 字段值
     */
    void setHashField(String key, String field, String value);

    /**
     * 设置哈希字段（带 TTL）
     *
     * @param key   哈希键
     * @param field 字段名
     * @param value 字段值
     * @param ttl   过期时长
     */
    void setHashField(String key, String field, String value, Duration ttl);

    /**
     * 获取哈希字段值
     *
     * @param key   哈希键
     * @param field 字段名
     * @return 字段值，不存在返回 null
     */
    String getHashField(String key, String field);

    /**
     * 删除哈希字段
     *
     * @param key   哈希键
     * @param field 字段名
     * @return 是否删除了字段
     */
    boolean deleteHashField(String key, String field);

    /**
     * 获取哈希所有字段
     *
     * @param key 哈希键
     * @return 字段 Map
     */
    Map<String, String> getHashAll(String key);

    /**
     * 尝试获取分布式锁
     *
     * @param key   锁键
     * @param value 锁值
     * @param ttl   锁过期时长
     * @return 是否获取锁成功
     */
    boolean lock(String key, String value, Duration ttl);

    /**
     * 释放分布式锁
     *
     * @param key   锁键
     * @param value 锁值
     * @return 是否释放了锁
     */
    boolean unlock(String key, String value);

    /**
     * 向有序集合添加成员
     *
     * @param key    有序集合键
     * @param member 成员值
     * @param score  分数（用于排序）
     */
    void sortedSetAdd(String key, String member, double score);

    /**
     * 按分数范围查询有序集合成员
     *
     * @param key 有序集合键
     * @param min 分数下限
     * @param max 分数上限
     * @return 符合范围的成员 + 分数列表
     */
    List<ScoredMember> getSortedSetRangeByScore(String key, double min, double max);

    /**
     * 按分数范围删除有序集合成员
     *
     * @param key 有序集合键
     * @param min 分数下限
     * @param max 分数上限
     */
    void sortedSetRemoveRangeByScore(String key, double min, double max);

    /**
     * 向列表尾部原子追加元素，并设置列表过期时长
     *
     * @param key    列表键
     * @param values 追加的元素
     * @param ttl    过期时长
     */
    void listAppend(String key, List<String> values, Duration ttl);

    /**
     * 读取列表区间（含两端，负数从尾部计）
     *
     * @param key   列表键
     * @param start 起始下标
     * @param end   结束下标
     * @return 元素列表；键不存在时为空
     */
    List<String> listRange(String key, long start, long end);

    /**
     * 设置键的过期时长
     *
     * @param key 键
     * @param ttl 过期时长
     * @return 键存在并已设置时为 true
     */
    boolean expire(String key, Duration ttl);
}
