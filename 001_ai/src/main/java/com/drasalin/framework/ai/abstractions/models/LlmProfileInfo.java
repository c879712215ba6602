/*
 * Describes a named LLM profile and its model.
 */
package com.drasalin.framework.ai.abstractions.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * LLM Profile 信息
 */
@Getter
@Setter
public class LlmProfileInfo {

    private String name = "";
    private String model = "";
    private String description = "";

    /**
     * Jackson would name the Lombok getter isDefault() as property "default"; this keeps
     * "isDefault" in JSON.
     */
    @JsonProperty("isDefault")
    private boolean isDefault;
}
