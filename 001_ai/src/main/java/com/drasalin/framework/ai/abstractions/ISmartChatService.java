/*
 * A single blocking call that maps a SmartChatRequest to a SmartChatResponse.
 */
package com.drasalin.framework.ai.abstractions;

import com.drasalin.framework.ai.abstractions.models.SmartChatRequest;
import com.drasalin.framework.ai.abstractions.models.SmartChatResponse;

/**
 * 智能对话服务接口
 */
public interface ISmartChatService {

    SmartChatResponse chat(SmartChatRequest request);
}
