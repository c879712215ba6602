/*
 * Decides whether model-generated SQL may run and, if it may, wraps it in a row cap. validate
 * strips code fences and comments and drops trailing semicolons. It then rejects text that is
 * empty, still contains a semicolon, does not start with SELECT or WITH, or matches the
 * forbidden-word pattern. Only passing SQL gets an executable form, and most rejections still
 * return the cleaned text.
 */
package com.drasalin.framework.ai.askdata;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL 安全校验：AI 问数硬安全边界。
 *
 * - 只允许单条 SELECT / WITH（只读）；
 * - 拒绝危险关键词（DML/DDL/COPY/SET/函数等，含执行查询文本、读写服务器文件的函数）；
 * - 拒绝多语句（除尾部 ;）；
 * - 一律套子查询兜底限行（内层自带的 LIMIT 不能越过 maxRows）。
 */
public final class AskDataSqlGuard {

    private AskDataSqlGuard() {}

    /**
     * Case-insensitive and whole-word only, so a column such as create_time passes while a
     * standalone INTO or COPY anywhere in the text rejects the query.
     */
    private static final Pattern FORBIDDEN = Pattern.compile(
            "\\b(insert|update|delete|drop|alter|truncate|grant|revoke|create|copy|vacuum|call|execute"
                    + "|merge|comment|reindex|cluster|listen|notify|prepare|deallocate|pg_sleep"
                    + "|pg_terminate_backend|pg_cancel_backend|lo_import|lo_export|dblink|set\\s+role|set\\s+session"
                    + "|into|set_config|set\\s+local|pg_read_file|pg_ls_dir|pg_stat_file"
                    + "|pg_read_binary_file|pg_ls_\\w+|pg_file_\\w+|lo_get|lo_put|lo_open|lo_from_bytea"
                    + "|loread|lowrite|dblink_\\w+|query_to_xml\\w*|cursor_to_xml|ts_stat)\\b",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern FENCES = Pattern.compile("```(?:sql)?|```", Pattern.CASE_INSENSITIVE);
    private static final Pattern LINE_COMMENT = Pattern.compile("--[^\\n]*");
    private static final Pattern BLOCK_COMMENT = Pattern.compile("/\\*[\\s\\S]*?\\*/");
    private static final Pattern STARTS_SELECT = Pattern.compile("^\\s*(select|with)\\b", Pattern.CASE_INSENSITIVE);

    /** 校验结果。executableSql 已保证含 LIMIT：ok=true 仅当安全。 */
    public record GuardResult(boolean ok, String error, String cleanedSql, String executableSql) {}

    public static GuardResult validate(String raw, int maxRows) {
        if (raw == null || raw.isBlank()) {
            return new GuardResult(false, "SQL 为空", null, null);
        }
        String sql = FENCES.matcher(raw).replaceAll("").trim();
        sql = LINE_COMMENT.matcher(sql).replaceAll(" ");
        sql = BLOCK_COMMENT.matcher(sql).replaceAll(" ");
        sql = sql.trim();
        // Only trailing semicolons are dropped, e.g. "SELECT 1;;" becomes "SELECT 1", while
        // "SELECT 1; SELECT 2" still holds a semicolon and is refused below.
        while (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        if (sql.isEmpty()) {
            return new GuardResult(false, "SQL 为空", null, null);
        }
        if (sql.contains(";")) {
            return new GuardResult(false, "不允许多条语句", sql, null);
        }
        if (!STARTS_SELECT.matcher(sql).find()) {
            return new GuardResult(false, "只允许 SELECT 查询", sql, null);
        }
        Matcher bad = FORBIDDEN.matcher(sql);
        if (bad.find()) {
            return new GuardResult(false, "包含被禁止的关键词:" + bad.group(), sql, null);
        }
        // The outer LIMIT holds even when the inner query has a larger one, e.g. maxRows 100 gives
        // SELECT * FROM (...) _q LIMIT 101.
        String executable = "SELECT * FROM (" + sql + ") _q LIMIT " + (maxRows + 1);
        return new GuardResult(true, null, sql, executable);
    }
}
