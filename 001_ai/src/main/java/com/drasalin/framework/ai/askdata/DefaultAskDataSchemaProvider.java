/*
 * Builds the schema text that the ask-data prompts embed by reading column names, types and
 * comments of public tables from information_schema. getSchemaText returns the cached copy while
 * it is younger than the configured TTL. Otherwise it rebuilds under a lock, checking again inside
 * it so that concurrent callers build only once. build uses the configured whitelist or, when that
 * is empty, every public base table, and queries their columns in one parameterised statement;
 * formatSchema then renders one line per table. Any failure yields an empty string, which is
 * returned but never cached.
 */
package com.drasalin.framework.ai.askdata;

import com.drasalin.framework.ai.abstractions.IAskDataSchemaProvider;
import com.drasalin.framework.ai.config.AiProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认 Schema 提供者：从业务库 information_schema 自动读取表结构 + 列注释，
 * 结果按配置的秒数缓存，过期后重新读取，无需手维护 schema 清单。
 *
 * <p>输出格式为 "## 表结构..." 文本块。
 */
public class DefaultAskDataSchemaProvider implements IAskDataSchemaProvider {

    private static final Logger log = LoggerFactory.getLogger(DefaultAskDataSchemaProvider.class);

    /** 审计/通用字段，喂给 LLM 无意义，过滤掉以省 token、降干扰。 */
    private static final Set<String> SKIP_COLS = Set.of(
            "create_by", "update_by", "create_name", "update_name", "update_time");

    private final DataSource dataSource;
    private final AiProperties.AskDataOptions options;
    private final Object lock = new Object();
    /**
     * Volatile so the unlocked check in getSchemaText sees values written inside the lock.
     */
    private volatile String cached;
    private volatile long cachedAt;

    public DefaultAskDataSchemaProvider(DataSource dataSource, AiProperties.AskDataOptions options) {
        this.dataSource = dataSource;
        this.options = options;
    }

    @Override
    public String getSchemaText() {
        // Seconds to milliseconds, e.g. 300 gives 300000; a TTL of 0 rebuilds on every call.
        long ttlMs = options.getSchemaCacheSeconds() * 1000L;
        if (cached != null && System.currentTimeMillis() - cachedAt < ttlMs) {
            return cached;
        }
        synchronized (lock) {
            // Checked again inside the lock so threads that waited reuse the copy just built
            // instead of querying again.
            if (cached != null && System.currentTimeMillis() - cachedAt < ttlMs) {
                return cached;
            }
            String schema = build();
            // 读取失败（空结果）不缓存，下次调用重新读取
            if (schema.isEmpty()) return schema;
            cached = schema;
            cachedAt = System.currentTimeMillis();
            return cached;
        }
    }

    /** 一列：表名 / 列名(snake) / 数据类型 / 注释。 */
    record ColumnRow(String table, String column, String type, String comment) {}

    private String build() {
        try (Connection conn = dataSource.getConnection()) {
            // A non-empty whitelist is used as given and in its order; names with no columns in
            // public simply produce no line.
            List<String> tables = options.getTableWhitelist().isEmpty()
                    ? listAllTables(conn) : options.getTableWhitelist();
            // One placeholder per table, e.g. three tables give (?,?,?).
            StringJoiner placeholders = new StringJoiner(",", "(", ")");
            tables.forEach(t -> placeholders.add("?"));
            // col_description takes the table's regclass, built from the quoted schema and table
            // names, plus the column's ordinal position; it yields null when the column has no
            // comment.
            String sql = "SELECT c.table_name, c.column_name, c.data_type,\n"
                    + "       col_description((quote_ident(c.table_schema)||'.'||quote_ident(c.table_name))::regclass,\n"
                    + "                       c.ordinal_position) AS comment\n"
                    + "FROM information_schema.columns c\n"
                    + "WHERE c.table_schema = 'public' AND c.table_name IN" + placeholders + "\n"
                    + "ORDER BY c.table_name, c.ordinal_position\n";
            List<ColumnRow> rows = new ArrayList<>();
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < tables.size(); i++) ps.setString(i + 1, tables.get(i));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        rows.add(new ColumnRow(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
                    }
                }
            }
            return formatSchema(tables, rows);
        } catch (Exception ex) {
            log.warn("AskData 自动读 schema 失败：{}", ex.getMessage());
            // The empty string tells getSchemaText that building failed, so it skips caching.
            return "";
        }
    }

    /** 白名单为空时，列出 public schema 下所有基础表。 */
    private static List<String> listAllTables(Connection conn) throws Exception {
        List<String> tables = new ArrayList<>();
        // The Flyway history table is left out, and name order here becomes the table order of the
        // output.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT table_name FROM information_schema.tables\n"
                        + "WHERE table_schema = 'public' AND table_type = 'BASE TABLE'\n"
                        + "  AND table_name <> 'flyway_schema_history'\n"
                        + "ORDER BY table_name\n");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) tables.add(rs.getString(1));
        }
        return tables;
    }

    /** 把列行格式化成 "表名(col type 注释, ...)" 文本块，按 tableOrder 顺序给出。 */
    static String formatSchema(List<String> tableOrder, List<ColumnRow> rows) {
        // Insertion order keeps columns in ordinal order within each table.
        Map<String, List<String>> byTable = new LinkedHashMap<>();
        for (ColumnRow r : rows) {
            if (SKIP_COLS.contains(r.column())) continue;
            String st = shortType(r.type());
            // e.g. amount, numeric, 金额 gives "amount numeric 金额"; with a null or blank comment it
            // gives "amount numeric".
            String entry = (r.comment() != null && !r.comment().isBlank())
                    ? r.column() + " " + st + " " + r.comment()
                    : r.column() + " " + st;
            byTable.computeIfAbsent(r.table(), k -> new ArrayList<>()).add(entry);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("## 表结构（PostgreSQL，从库自动读取，列名 snake_case）\n");
        // Output follows tableOrder, not row order, and tables whose columns were all skipped are
        // left out.
        for (String t : tableOrder) {
            List<String> cols = byTable.get(t);
            if (cols == null || cols.isEmpty()) continue;
            sb.append(t).append('(').append(String.join(", ", cols)).append(")\n");
        }
        // With no tables only the heading remains, which is not empty, so getSchemaText caches it.
        return sb.toString().stripTrailing();
    }

    /** 类型缩写，省 token。 */
    private static String shortType(String t) {
        // Types not listed, such as numeric or text, pass through unchanged.
        return switch (t) {
            case "character varying" -> "varchar";
            case "timestamp without time zone" -> "timestamp";
            case "timestamp with time zone" -> "timestamptz";
            case "integer" -> "int";
            case "boolean" -> "bool";
            case "double precision" -> "double";
            default -> t;
        };
    }
}
