/*
 * Decides whether a tool name is allowed in one conversation, using three immutable modes built by
 * the static factories: unrestricted, an explicit name set, or read-only. includes checks the
 * explicit set first, so a name list always wins over the read-only prefix filter.
 */
package com.drasalin.framework.ai.abstractions;

import java.util.Set;

/**
 * AI工具白名单。用于限制某次对话只能命中指定工具,或只命中"只读"工具。
 *
 * <p>三种模式:
 * <ul>
 *   <li>{@link #all()} - 全部工具(默认)</li>
 *   <li>{@link #of(Set)} - 仅白名单内的工具名</li>
 *   <li>{@link #readOnly()} - 拒绝创建/更新/删除/分配/派工等写操作前缀的工具</li>
 * </ul>
 */
public final class AiToolScope {

    /**
     * 写操作工具名前缀(命中即拒绝)。
     */
    private static final Set<String> MUTATING_PREFIXES = Set.of(
            "create_", "update_", "delete_", "assign_", "set_", "cancel_",
            "dispatch_", "complete_", "approve_", "reject_", "submit_",
            "transfer_", "suspend_");

    /**
     * Null means no name list; when set it is an immutable copy that decides by itself, ignoring
     * readOnly.
     */
    private final Set<String> allowedNames;
    private final boolean readOnly;

    private AiToolScope(Set<String> allowedNames, boolean readOnly) {
        this.allowedNames = allowedNames;
        this.readOnly = readOnly;
    }

    public static AiToolScope all() {
        return new AiToolScope(null, false);
    }

    public static AiToolScope readOnly() {
        return new AiToolScope(null, true);
    }

    public static AiToolScope of(Set<String> allowedNames) {
        // Set.copyOf throws on a null set or a null element, and later changes to the caller's set
        // do not leak in.
        return new AiToolScope(Set.copyOf(allowedNames), false);
    }

    /**
     * 判断某个工具是否在白名单范围内。
     */
    public boolean includes(String toolName) {
        if (toolName == null) return false;
        if (allowedNames != null) {
            return allowedNames.contains(toolName);
        }
        if (readOnly) {
            // Lowercasing first means "Create_order" becomes "create_order", matches "create_" and
            // is rejected.
            String lower = toolName.toLowerCase();
            for (String prefix : MUTATING_PREFIXES) {
                if (lower.startsWith(prefix)) return false;
            }
        }
        return true;
    }
}
