/*
 * Keeps chat messages per session id, returns history bounded by a turn count, clears a session,
 * and holds string key-value context for each session.
 */
package com.drasalin.framework.ai.abstractions;

import com.drasalin.framework.ai.abstractions.models.LlmChatMessage;

import java.util.List;

public interface IConversationMemory {

    void saveMessage(String sessionId, LlmChatMessage message);

    void saveMessages(String sessionId, List<LlmChatMessage> messages);

    List<LlmChatMessage> getHistory(String sessionId, int turns);

    void clear(String sessionId);

    void setContext(String sessionId, String key, String value);

    String getContext(String sessionId, String key);
}
