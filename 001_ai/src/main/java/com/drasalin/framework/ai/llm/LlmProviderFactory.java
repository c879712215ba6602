/*
 * Creates one OpenAiCompatibleLlmProvider per configured profile in the constructor, and
 * afterwards only reads those maps. The default name is defaultProfile when it is set; otherwise
 * it is the first profile in configuration order. The vision name is visionProfile when it is set;
 * otherwise it is the first profile with vision=true. A display entry is built for each profile,
 * and the entry for the default profile is marked isDefault. With no profiles and no
 * defaultProfile, construction succeeds and getProvider fails later.
 */
package com.drasalin.framework.ai.llm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasalin.framework.ai.abstractions.ILlmProvider;
import com.drasalin.framework.ai.abstractions.ILlmProviderResolver;
import com.drasalin.framework.ai.abstractions.models.LlmProfileInfo;
import com.drasalin.framework.ai.config.AiProperties;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LLM 提供方工厂：按档位名称（jyd.ai.llm.profiles.&lt;name&gt;）创建并缓存 {@link ILlmProvider}。
 * <p>名称为空或未知时回落默认档位；视觉档位取 vision-profile，未配置时取首个 vision=true 的档位。</p>
 */
public class LlmProviderFactory implements ILlmProviderResolver {

    private static final Logger log = LoggerFactory.getLogger(LlmProviderFactory.class);

    private final Map<String, ILlmProvider> providers = new LinkedHashMap<>();
    private final Map<String, LlmProfileInfo> profiles = new LinkedHashMap<>();
    private final String defaultName;
    private final String visionName;

    public LlmProviderFactory(AiProperties.LlmOptions options, ObjectMapper objectMapper) {
        options.getProfiles().forEach((name, profile) ->
                providers.put(name, new OpenAiCompatibleLlmProvider(name, profile, objectMapper)));
        this.defaultName = hasText(options.getDefaultProfile()) ? options.getDefaultProfile()
                : providers.keySet().stream().findFirst().orElse(null);
        this.visionName = hasText(options.getVisionProfile()) ? options.getVisionProfile()
                : options.getProfiles().entrySet().stream()
                        .filter(e -> e.getValue().isVision()).map(Map.Entry::getKey).findFirst().orElse(null);
        // Only an explicitly configured default can be missing here, because a derived default is
        // always an existing key.
        if (defaultName != null && !providers.containsKey(defaultName)) {
            throw new IllegalStateException("默认 LLM 档位不存在: " + defaultName);
        }
        options.getProfiles().forEach((name, profile) -> {
            LlmProfileInfo info = new LlmProfileInfo();
            info.setName(name);
            info.setModel(profile.getModel() == null ? "" : profile.getModel());
            info.setDescription(profile.getDescription() == null ? "" : profile.getDescription());
            info.setDefault(name.equals(defaultName));
            profiles.put(name, info);
        });
        log.info("LLM 档位已加载: {}，默认 {}，视觉 {}", providers.keySet(), defaultName, visionName);
    }

    @Override
    public ILlmProvider getProvider(String modelName) {
        // An unknown name only logs a warning and falls back to the default. For example, with
        // profiles {fast, smart} and no defaultProfile, getProvider("other") returns fast.
        if (hasText(modelName)) {
            ILlmProvider provider = providers.get(modelName);
            if (provider != null) return provider;
            log.warn("未知 LLM 档位 {}，使用默认档位 {}", modelName, defaultName);
        }
        if (defaultName == null) {
            throw new IllegalStateException("未配置 LLM 档位（jyd.ai.llm.profiles）");
        }
        return providers.get(defaultName);
    }

    @Override
    public ILlmProvider getVisionProvider() {
        // visionName is never checked against providers, so a vision profile name without a
        // matching profile also yields null here.
        return visionName == null ? null : providers.get(visionName);
    }

    @Override
    public Map<String, LlmProfileInfo> getAvailableProfiles() {
        // Callers get a read-only view and cannot change the profile list.
        return Collections.unmodifiableMap(profiles);
    }

    private static boolean hasText(String s) {
        return s != null && !s.isBlank();
    }
}
