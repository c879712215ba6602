/*
 * Outcome of one node call; the engine follows a branch further only when success and conditionMet
 * are both true, and merges outputData into the shared run map.
 */
package com.drasalin.framework.ruleengine;

import java.util.HashMap;
import java.util.Map;

public class NodeExecuteResult {
    private boolean success;
    /**
     * Defaults true so ok and fail need not set it; only conditionNotMet clears it.
     */
    private boolean conditionMet = true;
    private Map<String, Object> outputData = new HashMap<>();
    private String errorMessage;

    public static NodeExecuteResult ok(Map<String, Object> output) {
        NodeExecuteResult r = new NodeExecuteResult();
        r.success = true;
        // Null output becomes an empty map so the engine's putAll never gets null.
        r.outputData = output != null ? output : new HashMap<>();
        return r;
    }

    public static NodeExecuteResult ok() { return ok(null); }

    public static NodeExecuteResult fail(String error) {
        NodeExecuteResult r = new NodeExecuteResult();
        r.success = false;
        r.errorMessage = error;
        return r;
    }

    public static NodeExecuteResult conditionNotMet() {
        NodeExecuteResult r = new NodeExecuteResult();
        r.success = true;
        r.conditionMet = false;
        return r;
    }

    public boolean isSuccess() { return success; }
    public boolean isConditionMet() { return conditionMet; }
    public Map<String, Object> getOutputData() { return outputData; }
    public String getErrorMessage() { return errorMessage; }
}
