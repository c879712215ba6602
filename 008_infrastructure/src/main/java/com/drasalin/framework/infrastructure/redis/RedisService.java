/*
 * Wraps a Spring StringRedisTemplate so callers can keep values, counters, hashes, sorted sets,
 * lists and simple locks in Redis. Values go through serialize on write and are parsed back by get
 * with the same ObjectMapper; strings are stored and returned as they are, and every other type as
 * JSON. The template may be absent, and then isEnabled reports false; each other public method
 * uses the template directly, so callers check isEnabled first. lock and unlock work as a pair
 * keyed on a caller-chosen value.
 */
package com.drasalin.framework.infrastructure.redis;

import com.drasalin.framework.application.redis.IRedisService;
import com.drasalin.framework.application.redis.ScoredMember;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Service;

/**
 * 基于 Spring Data Redis（StringRedisTemplate）的 IRedisService 实现。
 * <p>字符串原样存储，其它类型以 JSON 存储；容器中没有 Redis 连接时 isEnabled() 为 false。</p>
 */
@Service
public class RedisService implements IRedisService {

    /** 仅当锁值等于持有者的值时才删除 */
    private static final DefaultRedisScript<Long> UNLOCK_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
            Long.class);

    /**
     * Null when the container has no StringRedisTemplate bean; isEnabled reports exactly this.
     */
    private final StringRedisTemplate template;
    private final ObjectMapper objectMapper;

    public RedisService(ObjectProvider<StringRedisTemplate> template, ObjectProvider<ObjectMapper> objectMapper) {
        this.template = template.getIfAvailable();
        // Uses the container's mapper when there is one, otherwise a new mapper with the modules
        // found on the classpath registered.
        this.objectMapper = objectMapper.getIfAvailable(() -> new ObjectMapper().findAndRegisterModules());
    }

    @Override
    public boolean isEnabled() {
        return template != null;
    }

    @Override
    public <T> void set(String key, T value) {
        template.opsForValue().set(key, serialize(value));
    }

    @Override
    public <T> void set(String key, T value, Duration ttl) {
        template.opsForValue().set(key, serialize(value), ttl);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        String raw = template.opsForValue().get(key);
        // A missing key returns null for any type, and a String target skips JSON parsing because
        // serialize stored the string raw.
        if (raw == null || type == String.class) {
            return (T) raw;
        }
        try {
            return objectMapper.readValue(raw, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Redis 值反序列化失败: " + key, e);
        }
    }

    @Override
    public boolean delete(String key) {
        return Boolean.TRUE.equals(template.delete(key));
    }

    @Override
    public boolean exists(String key) {
        return Boolean.TRUE.equals(template.hasKey(key));
    }

    @Override
    public long increment(String key, long delta) {
        Long v = template.opsForValue().increment(key, delta);
        // A null result from the template is reported as 0.
        return v == null ? 0 : v;
    }

    @Override
    public void setHashField(String key, String field, String value) {
        template.opsForHash().put(key, field, value);
    }

    @Override
    public void setHashField(String key, String field, String value, Duration ttl) {
        template.opsForHash().put(key, field, value);
        // The TTL applies to the whole hash key, so writing one field resets the expiry of every
        // field in it.
        template.expire(key, ttl);
    }

    @Override
    public String getHashField(String key, String field) {
        return template.<String, String>opsForHash().get(key, field);
    }

    @Override
    public boolean deleteHashField(String key, String field) {
        // The template returns how many fields were removed, so this is true only when the field
        // existed.
        return template.opsForHash().delete(key, field) > 0;
    }

    @Override
    public Map<String, String> getHashAll(String key) {
        return template.<String, String>opsForHash().entries(key);
    }

    @Override
    public boolean lock(String key, String value, Duration ttl) {
        // setIfAbsent with a TTL creates the key only if it is absent, so this is true only for
        // the caller that created it; the TTL frees the lock if it is never released.
        return Boolean.TRUE.equals(template.opsForValue().setIfAbsent(key, value, ttl));
    }

    @Override
    public boolean unlock(String key, String value) {
        // The script compares and deletes on the server in one step, so a key that now holds
        // another holder's value is left alone. It returns 1 when it deleted and 0 otherwise.
        Long n = template.execute(UNLOCK_SCRIPT, List.of(key), value);
        return n != null && n > 0;
    }

    @Override
    public void sortedSetAdd(String key, String member, double score) {
        template.opsForZSet().add(key, member, score);
    }

    @Override
    public List<ScoredMember> getSortedSetRangeByScore(String key, double min, double max) {
        Set<ZSetOperations.TypedTuple<String>> tuples = template.opsForZSet().rangeByScoreWithScores(key, min, max);
        if (tuples == null) return List.of();
        return tuples.stream()
                .map(t -> new ScoredMember(t.getValue(), t.getScore() == null ? 0 : t.getScore()))
                .collect(Collectors.toList());
    }

    @Override
    public void sortedSetRemoveRangeByScore(String key, double min, double max) {
        template.opsForZSet().removeRangeByScore(key, min, max);
    }

    @Override
    public void listAppend(String key, List<String> values, Duration ttl) {
        template.opsForList().rightPushAll(key, values);
        // Each append resets the TTL of the whole list.
        template.expire(key, ttl);
    }

    @Override
    public List<String> listRange(String key, long start, long end) {
        List<String> values = template.opsForList().range(key, start, end);
        return values == null ? List.of() : values;
    }

    @Override
    public boolean expire(String key, Duration ttl) {
        return Boolean.TRUE.equals(template.expire(key, ttl));
    }

    private String serialize(Object value) {
        // Strings are returned raw rather than JSON-quoted, so abc is stored as abc, which get
        // relies on when the target type is String.
        if (value instanceof String s) return s;
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Redis 值序列化失败", e);
        }
    }
}
