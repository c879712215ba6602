/*
 * Mutable container for a graph's nodes and edges. Both lists start empty, but the setters store
 * whatever list they are given, including null.
 */
package com.drasalin.framework.ruleengine;

import java.util.ArrayList;
import java.util.List;

public class GraphData {
    private List<GraphNode> nodes = new ArrayList<>();
    private List<GraphEdge> edges = new ArrayList<>();

    public List<GraphNode> getNodes() { return nodes; }
    public void setNodes(List<GraphNode> nodes) { this.nodes = nodes; }
    public List<GraphEdge> getEdges() { return edges; }
    public void setEdges(List<GraphEdge> edges) { this.edges = edges; }
}
