package com.drasalin.framework.ruleengine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;

/**
 * Core rule engine: traverses node graph and dispatches to plugin executors.
 * The executor map is built from the injected INodeExecutor beans, keyed by node type.
 */
@Component
public class RuleEngineService {

    private static final Logger log = Logger.getLogger(RuleEngineService.class.getName());

    /** Executors registered by node type. */
    private final Map<String, INodeExecutor> executors = new HashMap<>();

    /**
     * A later executor with the same node type replaces the earlier one.
     */
    public RuleEngineService(List<INodeExecutor> executorList) {
        for (INodeExecutor e : executorList) {
            executors.put(e.getNodeType(), e);
        }
    }

    // --- Public API ---

    /**
     * Execute a full graph-based rule.
     *
     * @param graph     rule graph (nodes + edges)
     * @param inputData initial data
     * @return always true
     */
    public boolean executeGraph(GraphData graph, Map<String, Object> inputData) {
        // Copy, so node outputs never change the caller's map; null input starts empty.
        Map<String, Object> globalData = new HashMap<>(inputData != null ? inputData : Map.of());
        // Shared across start nodes, so a node reachable from two starts runs only once.
        Set<String> visited = new HashSet<>();
        for (GraphNode start : findStartNodes(graph)) {
            executeNodeChain(graph, start, globalData, visited);
        }
        return true;
    }

    // --- Internal execution ---

    private void executeNodeChain(GraphData graph, GraphNode node, Map<String, Object> globalData,
                                  Set<String> visited) {
        // Each node runs at most once: loops stop, joined branches run the join node once
        if (!visited.add(node.getId())) return;
        INodeExecutor executor = executors.get(node.getType());
        // The node is already marked visited, so no later path can run it.
        if (executor == null) {
            log.warning("No executor found for node type: " + node.getType());
            return;
        }

        NodeContext ctx = new NodeContext();
        ctx.setNodeId(node.getId());
        ctx.setNodeType(node.getType());
        ctx.setNodeConfig(node.getConfig());
        ctx.setGlobalData(globalData);
        // Snapshot taken before the node runs, including outputs of earlier nodes.
        ctx.setInputData(new HashMap<>(globalData));

        NodeExecuteResult result = executor.execute(ctx);
        // Stop this branch on failure or unmet condition
        if (result == null || !result.isSuccess() || !result.isConditionMet()) return;

        // Outputs overwrite same-named keys; branches reached later in edge order see them.
        globalData.putAll(result.getOutputData());

        // Traverse: find outgoing edges from current node
        for (GraphEdge edge : graph.getEdges()) {
            if (!edge.getSourceId().equals(node.getId())) continue;
            // The first node with the target id wins; an edge to a missing id is skipped.
            graph.getNodes().stream()
                    .filter(n -> n.getId().equals(edge.getTargetId()))
                    .findFirst()
                    .ifPresent(next -> executeNodeChain(graph, next, globalData, visited));
        }
    }

    /** Start nodes are those that are not the target of any edge. */
    private static List<GraphNode> findStartNodes(GraphData graph) {
        Set<String> targetIds = new HashSet<>();
        // If every node is an edge target, as in a pure cycle, nothing runs.
        for (GraphEdge e : graph.getEdges()) targetIds.add(e.getTargetId());
        List<GraphNode> starts = new ArrayList<>();
        for (GraphNode n : graph.getNodes()) {
            if (!targetIds.contains(n.getId())) starts.add(n);
        }
        return starts;
    }
}
