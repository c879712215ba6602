/*
 * Mutable tool choice with a reason and a parameter map; tool defaults to "unknown".
 */
package com.drasalin.framework.ai.abstractions.models;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IntentDecision {

    private String tool = "unknown";
    private String reason = "";
    private Map<String, Object> params = new HashMap<>();
}
