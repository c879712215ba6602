package com.drasalin.framework.ruleengine;

/**
 * The engine keys executors by getNodeType, so a duplicate type replaces the earlier executor.
 */
public interface INodeExecutor {
    /** Return the node type this executor handles. */
    String getNodeType();

    /** Execute a single node and return its result. */
    NodeExecuteResult execute(NodeContext context);
}
