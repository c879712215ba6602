/*
 * A callable tool that describes itself by name, description and parameter specs, and runs on an
 * argument map to produce a ToolResult.
 */
package com.drasalin.framework.ai.abstractions;

import com.drasalin.framework.ai.abstractions.models.ToolParameter;
import com.drasalin.framework.ai.abstractions.models.ToolResult;

import java.util.Map;

public interface IAiTool {

    String getName();

    String getDescription();

    Map<String, ToolParameter> getParameters();

    ToolResult execute(Map<String, Object> arguments);
}
