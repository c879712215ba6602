package com.drasalin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drasalin.framework.ai.askdata.AskDataSqlGuard;
import com.drasalin.framework.ai.askdata.VannaClient;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/**
 * AI 问数：问题 → SQL（LLM / Vanna）→ 只读校验 → 行数据、截断与图表建议；失败自修复；智能对话 ask_data 路由。
 */
class AskDataTest extends ApiTestSupport {

    @Value("${jyd.ai.llm.profiles.default.base-url}")
    String llmBaseUrl;

    @Value("${jyd.ai.ask-data.max-rows}")
    int maxRows;

    /**
     * Returns the whole response body, not data(), because the ask-data fields sit at the top
     * level.
     */
    private JsonNode ask(String token, String question) throws Exception {
        return post("/api/ai/ask-data", token, Map.of("question", question)).body();
    }

    @Test
    void llmPathTurnsQuestionIntoRowsColumnsAndChartHint() throws Exception {
        String t = adminToken();
        JsonNode r = ask(t, "每组数量 select g as grp, g * 2 as cnt from generate_series(1, 3) g");
        assertTrue(r.path("success").asBoolean(), r.toString());
        assertEquals("llm", r.path("source").asText());
        // Column names come from the SQL aliases, and rows are arrays in column order.
        assertEquals("[\"grp\",\"cnt\"]", r.path("columns").toString());
        assertEquals("[[1,2],[2,4],[3,6]]", r.path("rows").toString());
        assertEquals(3, r.path("rowCount").asInt());
        assertFalse(r.path("truncated").asBoolean());
        // Three rows keyed by a plain value give "bar". A first column of day strings gives
        // "line".
        assertEquals("bar", r.path("chart").asText());
        assertEquals("line", ask(t, "select to_char(d, 'YYYY-MM-DD') as day, 1 as n from generate_series("
                + "date '2024-01-01', date '2024-01-03', interval '1 day') d").path("chart").asText());
    }

    @Test
    void rowsAreTruncatedAtMaxRows() throws Exception {
        // Asking for 100 more rows than the limit forces truncation. rowCount reports the rows
        // kept, not the rows the query would produce.
        JsonNode r = ask(adminToken(), "select g from generate_series(1, " + (maxRows + 100) + ") g");
        assertEquals(maxRows, r.path("rowCount").asInt());
        assertEquals(maxRows, r.path("rows").size());
        assertTrue(r.path("truncated").asBoolean());
        // 内层自带 LIMIT（子查询里或超过上限）时外层仍按 maxRows 限行
        String inner = "select g from generate_series(1, 9) g where g > (select 1 limit 1)";
        // The guard wraps the statement as a subquery and applies its own outer limit of maxRows +
        // 1, so an inner LIMIT cannot change the cap. With maxRows 1000, the SQL ends in ") _q
        // LIMIT 1001".
        assertTrue(AskDataSqlGuard.validate(inner, maxRows).executableSql().endsWith(") _q LIMIT " + (maxRows + 1)));
    }

    @Test
    void guardRefusesWhatIsNotOneReadOnlySelect() throws Exception {
        String t = adminToken();
        // Each case pairs a statement with the expected reason. A write inside a CTE and the file
        // or XML functions must be caught by keyword even though the statement starts with SELECT
        // or WITH.
        String[][] cases = {
                {"delete from sys_user", "只允许 SELECT 查询"},
                {"select 1; delete from sys_user", "不允许多条语句"},
                {"with d as (delete from sys_user returning id) select * from d", "包含被禁止的关键词:delete"},
                {"select query_to_xml('select 1', true, false, '') as x", "包含被禁止的关键词:query_to_xml"},
                {"select pg_read_binary_file('PG_VERSION') as v", "包含被禁止的关键词:pg_read_binary_file"}};
        for (String[] c : cases) {
            JsonNode r = ask(t, c[0]);
            assertFalse(r.path("success").asBoolean(), c[0]);
            assertEquals("生成的 SQL 未通过安全校验：" + c[1], r.path("message").asText());
        }
    }

    @Test
    void failingQueryIsRetriedWithSelfRepair() throws Exception {
        // The unknown column makes execution fail. The source "llm+repair" shows a repair round
        // ran, and the reply still reports failure.
        JsonNode r = ask(adminToken(), "select no_such_column from sys_user");
        assertFalse(r.path("success").asBoolean());
        assertEquals("llm+repair", r.path("source").asText());
    }

    @Test
    void vannaClientGeneratesSqlAndFailsWithoutSql() throws Exception {
        // The client takes the root URL, so a trailing "/v1" or "/v1/" is removed from the LLM
        // base URL. An empty question must raise IOException rather than return empty SQL.
        VannaClient vanna = new VannaClient(llmBaseUrl.replaceFirst("/v1/?$", ""), objectMapper);
        assertEquals("select 1 as n", vanna.generateSql("数一下 select 1 as n"));
        assertThrows(IOException.class, () -> vanna.generateSql(""));
    }

    @Test
    void smartChatAskDataRouteAnswersWithMarkdownTable() throws Exception {
        // The "ask_data" prefix routes smart chat to that tool. The rows come back as a Markdown
        // table in which every cell is followed by a space before the pipe.
        JsonNode r = post("/api/ai/smart-chat", adminToken(), Map.of("query", "ask_data select 7 as n, 8 as m")).body();
        assertEquals("ask_data", r.path("toolUsed").asText());
        assertTrue(r.path("content").asText().contains("| n | m | \n| --- | --- |\n| 7 | 8 | "), r.toString());
    }
}
