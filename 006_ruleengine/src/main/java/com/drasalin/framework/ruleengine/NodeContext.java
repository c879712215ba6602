/*
 * Carries one node's identity, settings and data to an executor; the engine builds a new one per
 * node call.
 */
package com.drasalin.framework.ruleengine;

import java.util.HashMap;
import java.util.Map;

public class NodeContext {
    private String ruleId = "";
    private String nodeId = "";
    private String nodeType = "";
    /**
     * Set to a fresh copy of globalData, so writes here stay local to this node.
     */
    private Map<String, Object> inputData = new HashMap<>();
    /**
     * The live run-wide map; writes here reach later nodes, and the node's output is merged in
     * after success.
     */
    private Map<String, Object> globalData = new HashMap<>();
    private Map<String, String> nodeConfig = new HashMap<>();

    public String getRuleId() { return ruleId; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public String getNodeId() { return nodeId; }
    public void setNodeId(String nodeId) { this.nodeId = nodeId; }
    public String getNodeType() { return nodeType; }
    public void setNodeType(String nodeType) { this.nodeType = nodeType; }
    public Map<String, Object> getInputData() { return inputData; }
    public void setInputData(Map<String, Object> inputData) { this.inputData = inputData; }
    public Map<String, Object> getGlobalData() { return globalData; }
    public void setGlobalData(Map<String, Object> globalData) { this.globalData = globalData; }
    public Map<String, String> getNodeConfig() { return nodeConfig; }
    public void setNodeConfig(Map<String, String> nodeConfig) { this.nodeConfig = nodeConfig; }
}
