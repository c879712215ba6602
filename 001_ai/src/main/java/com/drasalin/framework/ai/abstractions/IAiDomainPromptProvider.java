/*
 * Supplies one system prompt string through a single getter.
 */
package com.drasalin.framework.ai.abstractions;

public interface IAiDomainPromptProvider {

    String getSystemPrompt();
}
