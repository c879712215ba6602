/*
 * Mutable result of a data question: SQL text, column names, rows as lists of values, row count,
 * truncation flag, source and timing; chart defaults to table.
 */
package com.drasalin.framework.ai.abstractions.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AskDataResult {

    private boolean success;
    private String message;
    private String sql = "";
    private List<String> columns = new ArrayList<>();
    private List<List<Object>> rows = new ArrayList<>();
    private int rowCount;
    private boolean truncated;
    private String question = "";
    private String source;
    private String chart = "table";
    private long timeMs;
}
