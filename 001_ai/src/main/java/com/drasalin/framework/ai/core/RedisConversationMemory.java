/*
 * Stores each AI session's chat history and keyed context values in Redis under keys prefixed with
 * the session id, passing the session timeout to every write. Messages are serialized to JSON on
 * save and parsed back on read. Reads return only the newest messages up to a limit and extend the
 * list's expiry when it is non-empty. Each Redis or JSON failure is logged and swallowed, so
 * callers see no exception, only an empty history or a null context value.
 */
package com.drasalin.framework.ai.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasalin.framework.ai.abstractions.IConversationMemory;
import com.drasalin.framework.ai.abstractions.models.LlmChatMessage;
import com.drasalin.framework.application.redis.IRedisService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis-backed conversation memory for AI sessions.
 * Messages are kept in a Redis list, one JSON element each, so that concurrent saves append atomically.
 */
public class RedisConversationMemory implements IConversationMemory {

    private static final Logger log = LoggerFactory.getLogger(RedisConversationMemory.class);

    private final IRedisService redis;
    private final ObjectMapper mapper;
    private final Duration sessionTimeout;

    public RedisConversationMemory(IRedisService redis, ObjectMapper mapper, int sessionTimeoutMinutes) {
        this.redis = redis;
        this.mapper = mapper;
        this.sessionTimeout = Duration.ofMinutes(sessionTimeoutMinutes);
    }

    private static String messagesKey(String sessionId) {
        return "ai:session:" + sessionId + ":messages";
    }

    private static String contextKey(String sessionId, String key) {
        return "ai:session:" + sessionId + ":ctx:" + key;
    }

    @Override
    public void saveMessage(String sessionId, LlmChatMessage message) {
        saveMessages(sessionId, List.of(message));
    }

    @Override
    public void saveMessages(String sessionId, List<LlmChatMessage> messages) {
        // An empty batch returns before any Redis call, so it neither creates the list nor
        // refreshes its expiry.
        if (messages.isEmpty()) return;

        String key = messagesKey(sessionId);
        try {
            List<String> items = new ArrayList<>();
            // All messages are serialized before the single append, so one that fails to serialize
            // means none of the batch is stored.
            for (LlmChatMessage message : messages) items.add(mapper.writeValueAsString(message));
            redis.listAppend(key, items, sessionTimeout);
        } catch (Exception ex) {
            log.warn("Failed to save {} messages for session {}", messages.size(), sessionId, ex);
        }
    }

    @Override
    public List<LlmChatMessage> getHistory(String sessionId, int maxMessages) {
        String key = messagesKey(sessionId);
        try {
            List<LlmChatMessage> history = readHistory(key);
            if (history.isEmpty()) return Collections.emptyList();

            // Refresh TTL on read (expiry only; the list is not rewritten)
            redis.expire(key, sessionTimeout);

            // Keeps the tail: 30 stored with a limit of 20 returns elements 10 through 29; a limit
            // of 0 returns an empty list, and a negative one makes subList throw, which the catch
            // turns into an empty list.
            if (history.size() > maxMessages) {
                return new ArrayList<>(history.subList(history.size() - maxMessages, history.size()));
            }
            return history;
        } catch (Exception ex) {
            log.warn("Failed to get history for session {}", sessionId, ex);
            return Collections.emptyList();
        }
    }

    private List<LlmChatMessage> readHistory(String key) throws Exception {
        List<LlmChatMessage> history = new ArrayList<>();
        // Range 0 to -1 spans the whole list in Redis terms; a single unparseable element fails
        // the whole read.
        for (String json : redis.listRange(key, 0, -1)) history.add(mapper.readValue(json, LlmChatMessage.class));
        return history;
    }

    @Override
    public void clear(String sessionId) {
        try {
            // Deletes only the message list; the session's context keys remain until their own
            // expiry.
            redis.delete(messagesKey(sessionId));
        } catch (Exception ex) {
            log.warn("Failed to clear session {}", sessionId, ex);
        }
    }

    @Override
    public void setContext(String sessionId, String key, String value) {
        try {
            redis.set(contextKey(sessionId, key), value, sessionTimeout);
        } catch (Exception ex) {
            log.warn("Failed to set context {} for session {}", key, sessionId, ex);
        }
    }

    @Override
    public String getContext(String sessionId, String key) {
        try {
            // Unlike getHistory, this read does not extend the key's expiry.
            return redis.get(contextKey(sessionId, key), String.class);
        } catch (Exception ex) {
            log.warn("Failed to get context {} for session {}", key, sessionId, ex);
            return null;
        }
    }
}
