/*
 * Directed edge by node id; the engine follows edges whose source matches a node that just
 * succeeded.
 */
package com.drasalin.framework.ruleengine;

public class GraphEdge {
    /**
     * Empty default lets traversal call equals on unset ids.
     */
    private String sourceId = "";
    private String targetId = "";
    private String label;

    public String getSourceId() { return sourceId; }
    public void setSourceId(String sourceId) { this.sourceId = sourceId; }
    public String getTargetId() { return targetId; }
    public void setTargetId(String targetId) { this.targetId = targetId; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
}
