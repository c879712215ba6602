/*
 * Pairs a candidate's position in the input list with its score.
 */
package com.drasalin.framework.ai.abstractions;

public record RerankHit(int index, double score) {}
