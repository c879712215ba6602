/*
 * Three assistant entry points: a one-shot ask, a blocking chat, and a streaming chat that pushes
 * AiStreamEvent values to a consumer instead of returning.
 */
package com.drasalin.framework.ai.abstractions;

import com.drasalin.framework.ai.abstractions.models.AiChatRequest;
import com.drasalin.framework.ai.abstractions.models.AiRequest;
import com.drasalin.framework.ai.abstractions.models.AiResponse;
import com.drasalin.framework.ai.abstractions.models.AiStreamEvent;

import java.util.function.Consumer;

public interface IAiAssistant {

    AiResponse ask(AiRequest request);

    AiResponse chat(AiChatRequest request);
    void streamChat(AiChatRequest request, Consumer<AiStreamEvent> onEvent);
}
