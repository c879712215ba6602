/*
 * Turns a natural-language question into one read-only SQL query, runs it, and returns columns,
 * rows and a chart hint in an AskDataResult. ask checks configuration and input, then asks the
 * Vanna client for SQL. When Vanna is absent or throws, it falls back to an LLM prompt built from
 * the schema provider's text. The SQL goes through AskDataSqlGuard, and the guarded, row-capped
 * text is handed to a SqlExecutor together with the tenant id. If execution throws and self-repair
 * is on, the database error is fed back to the LLM for one more attempt; exceptions from any step
 * become a failed result with elapsed time set.
 */
package com.drasalin.framework.ai.askdata;

import com.drasalin.framework.ai.abstractions.IAskDataSchemaProvider;
import com.drasalin.framework.ai.abstractions.IAskDataService;
import com.drasalin.framework.ai.abstractions.ILlmProvider;
import com.drasalin.framework.ai.abstractions.ILlmProviderResolver;
import com.drasalin.framework.ai.abstractions.models.AskDataResult;
import com.drasalin.framework.ai.abstractions.models.LlmRequest;
import com.drasalin.framework.ai.config.AiProperties;
import com.drasalin.framework.infrastructure.tenant.ITenantContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自助问数服务实现。
 *
 * Vanna 优先生成 SQL；未配置或失败时用内置 LLM 兜底。
 * 执行时按 tenant 设 app.tenant GUC；AskDataSqlGuard 做只读硬校验。
 */
public class AskDataService implements IAskDataService {

    private static final Logger log = LoggerFactory.getLogger(AskDataService.class);

    /**
     * Captures the body of the first triple-backtick block, with or without a sql tag; the lazy
     * group stops at the first closing fence, so only that block survives.
     */
    private static final Pattern SQL_FENCE = Pattern.compile("```(?:sql)?\\s*([\\s\\S]*?)```", Pattern.CASE_INSENSITIVE);
    /**
     * Matches text that begins with a four-digit year, a separator of -, / or 年, and a one- or
     * two-digit month, e.g. 2024-03 or 2024年3; suggestChart uses it only to choose a line chart.
     */
    private static final Pattern DATE_LIKE = Pattern.compile("^\\d{4}[-/年]\\d{1,2}");
    /**
     * Midnight timestamps print as a date only, others to the minute; see formatCell.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATETIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final ILlmProvider llm;
    private final IAskDataSchemaProvider schema;
    private final AiProperties.AskDataOptions options;
    private final VannaClient vanna;
    private final ITenantContext tenantContext;
    private final SqlExecutor executor;

    public AskDataService(ILlmProviderResolver resolver, IAskDataSchemaProvider schema,
                          AiProperties.AskDataOptions options, VannaClient vanna,
                          ITenantContext tenantContext, SqlExecutor executor) {
        // The provider is resolved once, here, and reused for both generation and repair calls.
        this.llm = resolver.getProvider(null);
        this.schema = schema;
        this.options = options;
        this.vanna = vanna;
        this.tenantContext = tenantContext;
        this.executor = executor;
    }

    @Override
    public AskDataResult ask(String question) {
        long start = System.currentTimeMillis();
        AskDataResult result = new AskDataResult();
        // The question is recorded before any check so that even early failures echo what was
        // asked; null becomes an empty string.
        result.setQuestion(question == null ? "" : question);
        try {
            // Checks run in this order: feature switch, blank question, missing read-only JDBC
            // URL. The first failing check ends the call before any model or database work.
            if (!options.isEnabled()) {
                return fail(result, "AI 问数功能未启用（jyd.ai.ask-data.enabled）", null, start);
            }
            if (question == null || question.isBlank()) {
                return fail(result, "问题不能为空", null, start);
            }
            if (options.getJdbcUrl() == null || options.getJdbcUrl().isBlank()) {
                return fail(result, "只读连接（jyd.ai.ask-data.jdbc-url）未配置", null, start);
            }

            // 当前租户：无租户上下文时用 "*"；执行时设 app.tenant GUC
            String tenant = (tenantContext == null || tenantContext.getCurrentTenantId() == null
                    || tenantContext.getCurrentTenantId().isEmpty()) ? "*" : tenantContext.getCurrentTenantId();

            // 1) 生成 SQL：Vanna 优先，失败/未配置 → 内置 LLM 兜底
            String sql;
            String source;
            // Vanna exceptions are logged and swallowed so the LLM path still runs, but an
            // exception from the LLM itself is not caught here and reaches the outer catch.
            if (vanna != null) {
                try {
                    sql = vanna.generateSql(question);
                    source = "vanna";
                } catch (Exception ex) {
                    log.warn("Vanna 生成 SQL 失败，降级内置 LLM: {}", ex.getMessage());
                    sql = generateViaLlm(question, tenant);
                    source = "llm";
                }
            } else {
                sql = generateViaLlm(question, tenant);
                source = "llm";
            }
            // Source is set before the blank check, so a failed generation still reports which
            // path produced nothing.
            result.setSource(source);
            if (sql == null || sql.isBlank()) {
                return fail(result, "未能从问题生成 SQL，请换个问法", null, start);
            }

            int maxRows = options.getMaxRows();
            // Self-repair allows exactly one extra attempt, so a question is executed at most
            // twice.
            int maxAttempts = options.isSelfRepair() ? 2 : 1;
            String execError = null;

            // 2)+3) 安全校验 → 执行；执行报错则让 LLM 自修复重试
            for (int attempt = 1; attempt <= maxAttempts; attempt++) {
                // Every attempt is validated again, so repaired SQL from the model meets the same
                // guard as the first draft; a guard rejection ends the call at once without asking
                // for a repair.
                AskDataSqlGuard.GuardResult guard = AskDataSqlGuard.validate(sql, maxRows);
                if (!guard.ok()) {
                    return fail(result, "生成的 SQL 未通过安全校验：" + guard.error(),
                            guard.cleanedSql() != null ? guard.cleanedSql() : sql, start);
                }
                // The cleaned SQL, not the LIMIT-wrapped form, is what the caller sees and what
                // repairSql receives.
                result.setSql(guard.cleanedSql());
                // Clearing before each run discards columns or rows that a failed earlier attempt
                // may have partly filled in.
                result.getColumns().clear();
                result.getRows().clear();
                result.setRowCount(0);
                result.setTruncated(false);
                try {
                    // The wrapped text caps the query at maxRows + 1 rows; the executor uses the
                    // extra row to detect truncation.
                    executor.execute(tenant, guard.executableSql(), maxRows, result);
                    execError = null;
                    break;
                } catch (Exception ex) {
                    execError = ex.getMessage();
                    log.warn("AskData SQL 执行失败（尝试 {}）q={} err={}", attempt, question, execError);
                    if (attempt < maxAttempts) {
                        // Repair gets the cleaned SQL and the database message; a null or blank
                        // reply falls through to the break, keeping the last error.
                        String repaired = repairSql(question, result.getSql(), execError);
                        if (repaired != null && !repaired.isBlank()) {
                            sql = repaired;
                            // Source becomes, for example, llm+repair or vanna+repair.
                            result.setSource(source + "+repair");
                            continue;
                        }
                    }
                    break; // 修复不出或已到上限
                }
            }

            // execError is non-null only when the last attempt threw and no successful run
            // followed.
            if (execError != null) {
                return fail(result, "SQL 执行失败：" + execError, result.getSql(), start);
            }
            // 4) 图表建议
            result.setChart(suggestChart(result));
            result.setSuccess(true);
            result.setTimeMs(System.currentTimeMillis() - start);
            return result;
        } catch (Exception ex) {
            // Covers failures outside the attempt loop, such as LLM call errors; the result keeps
            // whatever SQL was last set on it.
            log.error("AskData 失败 question={}", question, ex);
            return fail(result, "AI 问数失败：" + ex.getMessage(), result.getSql(), start);
        }
    }

    /**
     * The given SQL replaces the stored one only when non-null, so a failure reported without SQL
     * keeps any SQL already on the result.
     */
    private static AskDataResult fail(AskDataResult result, String message, String sql, long start) {
        result.setSuccess(false);
        result.setMessage(message);
        if (sql != null) result.setSql(sql);
        result.setTimeMs(System.currentTimeMillis() - start);
        return result;
    }

    /** 内置 LLM 生成 SQL：把 schema + 业务口径 + 问题交给模型生成 PG SELECT。 */
    private String generateViaLlm(String question, String tenant) {
        // With the "*" placeholder the prompt gets no tenant line; otherwise it tells the model to
        // filter tables that have a tenant_id column by this id.
        String tenantHint = "*".equals(tenant) ? "" :
                "- 当前租户 ID = '" + tenant + "'；含 tenant_id 列的表默认限定 tenant_id = '" + tenant + "'\n";
        // Configured business rules follow the fixed soft-delete rule, with trailing whitespace
        // stripped and a single newline added.
        String rules = (options.getBusinessRules() == null || options.getBusinessRules().isBlank())
                ? "" : options.getBusinessRules().stripTrailing() + "\n";
        // Placeholders are filled in order: schema text, business rules, tenant hint, question.
        String prompt =
                ("你是 PostgreSQL 数据分析师。根据下面的表结构和业务口径，把用户问题转成**一条只读 SELECT 查询**。\n\n"
                        + "%s\n\n"
                        + "## 业务口径（必须遵守）\n"
                        + "- 框架表均有软删标记：查询都要加 is_deleted = false（无该列的表除外）\n%s%s\n"
                        + "## 输出规则\n"
                        + "- **只输出一条 SELECT（或 WITH ... SELECT）语句，不要 markdown 代码块，不要解释**\n"
                        + "- 不要 INSERT/UPDATE/DELETE/DDL；不要分号结尾\n"
                        + "- 聚合查询给中文列别名（如 SUM(receivable - paid_amount) AS 欠费金额）\n"
                        + "- 排名/列表类自带 ORDER BY，行数多时加 LIMIT\n\n"
                        + "## 用户问题\n%s\n")
                        .formatted(schema.getSchemaText(), rules, tenantHint, question);

        LlmRequest req = new LlmRequest();
        req.setSystemPrompt("你是只输出 SQL 的 PostgreSQL 分析师，输出内容必须是一条可直接执行的 SELECT 语句");
        req.setUserMessage(prompt);
        // Same low temperature and 800-token cap as repairSql.
        req.setTemperature(0.1);
        req.setMaxTokens(800);
        // The reply may still be fenced despite the instruction, so fences are removed before ask
        // checks for blank output and runs the guard.
        return stripFences(llm.chat(req).getContent());
    }

    /** LLM 自修复：把执行报错喂回模型，让它修正后重新输出一条 SELECT。 */
    private String repairSql(String question, String badSql, String error) {
        // The full schema text is sent again so the model can check column names against the
        // error.
        String prompt =
                ("下面这条 PostgreSQL 查询执行报错，请修正后重新输出**一条可执行的只读 SELECT**。\n\n"
                        + "%s\n\n"
                        + "## 原问题\n%s\n## 出错的 SQL\n%s\n## PostgreSQL 报错\n%s\n\n"
                        + "## 修正要求\n"
                        + "- **只输出修正后的 SELECT（或 WITH...SELECT），不要 markdown 围栏不要解释不要分号结尾**\n"
                        + "- 常见坑：UNION 各分支列数/类型必须一致；聚合列要进 GROUP BY；别引用不存在的列；ORDER BY 用已 SELECT 的列或别名\n"
                        + "- 不要 INSERT/UPDATE/DELETE/DDL\n")
                        .formatted(schema.getSchemaText(), question, badSql, error);
        LlmRequest req = new LlmRequest();
        req.setSystemPrompt("你是修 SQL 的 PostgreSQL 专家，只输出一条修正后的可执行 SELECT");
        req.setUserMessage(prompt);
        req.setTemperature(0.1);
        req.setMaxTokens(800);
        return stripFences(llm.chat(req).getContent());
    }

    /**
     * Null gives an empty string, which ask treats as a generation failure. If a fence is present
     * only the first block's body is kept, e.g. "Here:" followed by a sql-fenced "SELECT 1" gives
     * "SELECT 1"; otherwise the whole text is trimmed.
     */
    static String stripFences(String s) {
        if (s == null) return "";
        Matcher m = SQL_FENCE.matcher(s);
        String body = m.find() ? m.group(1) : s;
        return body.trim();
    }

    /** 简化图表启发：列≥2、行数 2~50 且第二列全为数值 → 首列像日期为 line，否则 bar；其余 table。 */
    static String suggestChart(AskDataResult r) {
        // Fewer than two columns, a single row or more than 50 rows always gives table.
        if (r.getColumns().size() < 2 || r.getRows().size() < 2 || r.getRows().size() > 50) return "table";
        // Every row's second cell must be a Number; formatCell returns numbers for BigDecimal,
        // Double and Float, so its rounding keeps those cells numeric.
        boolean numeric = r.getRows().stream().allMatch(row -> row.size() > 1 && row.get(1) instanceof Number);
        if (!numeric) return "table";
        // Only the first row's first cell decides between line and bar, e.g. "2024-03-01" gives
        // line and "North" gives bar.
        Object first = r.getRows().get(0).get(0);
        if (first != null && DATE_LIKE.matcher(first.toString()).find()) return "line";
        return "bar";
    }

    /** 把 PG 返回值规整成前端友好类型（日期串、数值保留两位等）。 */
    static Object formatCell(Object v) {
        if (v == null) return null;
        if (v instanceof Timestamp ts) {
            LocalDateTime dt = ts.toLocalDateTime();
            // e.g. 2024-03-01 00:00 gives "2024-03-01", and 2024-03-01 14:30:59 gives "2024-03-01
            // 14:30" with the seconds dropped.
            return dt.toLocalTime().equals(LocalTime.MIDNIGHT) ? dt.format(DATE_FMT) : dt.format(DATETIME_FMT);
        }
        if (v instanceof LocalDateTime dt) {
            return dt.toLocalTime().equals(LocalTime.MIDNIGHT) ? dt.format(DATE_FMT) : dt.format(DATETIME_FMT);
        }
        // BigDecimal keeps its type at scale 2, so 1.005 becomes 1.01. Double and Float are
        // rounded to two places and both come back as Double, e.g. 2.346 becomes 2.35. Any other
        // type passes through unchanged.
        if (v instanceof BigDecimal d) return d.setScale(2, RoundingMode.HALF_UP);
        if (v instanceof Double d) return Math.round(d * 100.0) / 100.0;
        if (v instanceof Float f) return Math.round(f * 100.0) / 100.0;
        return v;
    }

    /** SQL 执行抽象：按 tenant 设 app.tenant GUC 后执行，结果填入 result。 */
    interface SqlExecutor {
        /**
         * Implementations fill columns, rows, rowCount and truncated on the given result; ask
         * clears these before each call and treats any thrown exception as an execution failure.
         */
        void execute(String tenant, String executableSql, int maxRows, AskDataResult into) throws Exception;
    }

    /** 默认实现：用 JDBC 在事务内设 app.tenant 后执行。 */
    public static class JdbcSqlExecutor implements SqlExecutor {
        private final DataSource dataSource;

        public JdbcSqlExecutor(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        @Override
        public void execute(String tenant, String executableSql, int maxRows, AskDataResult into) throws Exception {
            try (Connection conn = dataSource.getConnection()) {
                // With auto-commit off, set_config with its third argument true holds only for
                // this transaction, so the tenant setting covers just this query.
                conn.setAutoCommit(false);
                try {
                    // The tenant is bound as a parameter; without a tenant context it is "*".
                    try (PreparedStatement set = conn.prepareStatement("SELECT set_config('app.tenant', ?, true)")) {
                        set.setString(1, tenant);
                        set.execute();
                    }
                    try (Statement st = conn.createStatement()) {
                        st.setMaxRows(maxRows + 1); // 多取一行判断截断
                        // Fetch size is min(500, maxRows + 1), e.g. 101 when maxRows is 100.
                        st.setFetchSize(Math.min(500, maxRows + 1));
                        try (ResultSet rs = st.executeQuery(executableSql)) {
                            ResultSetMetaData md = rs.getMetaData();
                            for (int i = 1; i <= md.getColumnCount(); i++) {
                                // Labels carry the SELECT aliases through the outer SELECT *, so
                                // aliases requested in the prompt become the headers.
                                into.getColumns().add(md.getColumnLabel(i));
                            }
                            while (rs.next()) {
                                // The row past maxRows only sets truncated and is not kept, e.g.
                                // with maxRows 100 and 101 rows returned, 100 are kept and
                                // truncated is true.
                                if (into.getRows().size() >= maxRows) {
                                    into.setTruncated(true);
                                    break;
                                }
                                List<Object> row = new ArrayList<>(md.getColumnCount());
                                for (int i = 1; i <= md.getColumnCount(); i++) {
                                    row.add(formatCell(rs.getObject(i)));
                                }
                                into.getRows().add(row);
                            }
                            into.setRowCount(into.getRows().size());
                        }
                    }
                } finally {
                    conn.rollback(); // 只读，回滚释放并丢弃 GUC
                }
            }
        }
    }
}
