package com.drasalin.framework.ai.abstractions;

import com.drasalin.framework.ai.abstractions.models.LlmProfileInfo;

import java.util.Map;

/**
 * LLM Provider 解析器
 *
 * 按名称解析 ILlmProvider 实例
 */
public interface ILlmProviderResolver {

    /**
     * 获取指定名称对应的 LlmProvider
     *
     * @param modelName 模型名称（如 fast、pro）
     * @return 对应的 ILlmProvider 实例
     */
    ILlmProvider getProvider(String modelName);

    /** 获取视觉理解专用 Provider，默认返回 null */
    default ILlmProvider getVisionProvider() { return null; }

    /** 获取所有可用模型列表 */
    Map<String, LlmProfileInfo> getAvailableProfiles();
}
