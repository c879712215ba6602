/*
 * Graph node holding an id, a type and a string-to-string config map. The id and type start as
 * empty strings and config as an empty HashMap, so these read as non-null unless a setter stores
 * null.
 */
package com.drasalin.framework.ruleengine;

import java.util.HashMap;
import java.util.Map;

public class GraphNode {
    private String id = "";
    private String type = "";
    private Map<String, String> config = new HashMap<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Map<String, String> getConfig() { return config; }
    public void setConfig(Map<String, String> config) { this.config = config; }
}
