/*
 * Tests knowledge base management and retrieval against the running application. One test uploads
 * a Markdown, PDF, Word, Excel and PowerPoint file, each carrying a unique token, then checks
 * chunking and search per file, and checks that deleting a document or the whole base also removes
 * its rows from ai_chunk. The other test checks that chat, streaming chat and smart chat draw on
 * an uploaded document. During the streaming step the shared AiProperties bean is switched to
 * disable reranking, then restored.
 */
package com.drasalin.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drasalin.framework.ai.config.AiProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.ooxml.POIXMLDocument;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;

/**
 * 知识库：CRUD、五种格式上传与解析、分块、检索、删除连带分块；对话 / 智能对话中的 RAG。
 */
class KnowledgeBaseTest extends ApiTestSupport {

    private static final String KB = "/api/ai/knowledge-bases";

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    /**
     * The application's own settings object. Changing it here alters reranking for live requests
     * until it is set back.
     */
    @Autowired
    private AiProperties ai;

    @Test
    void uploadParseSearchAndDelete() throws Exception {
        // w is nanoTime in base 36, a short alphanumeric word. Each file's text joins its
        // extension to w, so a search for that token should hit exactly one document.
        String t = adminToken(), w = Long.toString(System.nanoTime(), 36);
        // The id is read from the body root instead of through data().
        String kb = post(KB, t, Map.of("name", "kb-" + w)).body().path("id").asText();
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("a.md", ("# 手册\n\nmd" + w).getBytes(UTF_8));
        files.put("b.pdf", pdf("pdf" + w));
        XWPFDocument docx = new XWPFDocument();
        docx.createParagraph().createRun().setText("docx" + w);
        // bytes() writes each POI document to memory and closes it.
        files.put("c.docx", bytes(docx));
        XSSFWorkbook xlsx = new XSSFWorkbook();
        xlsx.createSheet("s").createRow(0).createCell(0).setCellValue("xlsx" + w);
        files.put("d.xlsx", bytes(xlsx));
        XMLSlideShow pptx = new XMLSlideShow();
        pptx.createSlide().createTextBox().setText("pptx" + w);
        files.put("e.pptx", bytes(pptx));

        Map<String, String> docIds = new LinkedHashMap<>();
        // The LinkedHashMap keeps upload order a.md to e.pptx. docIds records each file's document
        // id for the per-file checks below.
        for (var f : files.entrySet()) {
            JsonNode r = upload(kb, t, f.getKey(), f.getValue());
            assertTrue(r.path("chunkCount").asInt() > 0, f.getKey());
            docIds.put(f.getKey(), r.path("documentId").asText());
        }
        // An unsupported extension is rejected, with an error message naming the extension.
        assertTrue(upload(kb, t, "x.exe", new byte[]{1}).path("error").asText().contains(".exe"));
        assertEquals(5, get(KB + "/" + kb + "/documents", t).body().size());
        assertEquals(5, get(KB + "/" + kb, t).body().path("documentCount").asInt());
        for (var d : docIds.entrySet()) {
            // substring(2) drops the "a." style prefix. For "b.pdf" this gives "pdf", so ext + w
            // is exactly the token written into that file.
            String ext = d.getKey().substring(2);
            JsonNode chunks = get(KB + "/" + kb + "/documents/" + d.getValue() + "/chunks", t).body();
            assertTrue(chunks.get(0).path("content").asText().contains(ext + w), d.getKey());
            JsonNode hits = get(KB + "/" + kb + "/search?query=" + ext + w, t).body();
            assertEquals(1, hits.size(), d.getKey());
            assertEquals(d.getKey(), hits.get(0).path("fileName").asText());
        }

        String md = docIds.get("a.md");
        assertEquals(204, delete(KB + "/" + kb + "/documents/" + md, t).status());
        assertEquals(4, get(KB + "/" + kb + "/documents", t).body().size());
        // The removed document must leave no chunk rows behind.
        assertEquals(0, count("document_id", md));
        // 无空行分隔的长段落也按窗口切分
        byte[] longParagraph = ("long" + w + " ").repeat(200).getBytes(UTF_8);
        assertTrue(upload(kb, t, "long.md", longParagraph).path("chunkCount").asInt() > 1);
        assertEquals(204, delete(KB + "/" + kb, t).status());
        assertEquals(404, get(KB + "/" + kb, t).status());
        // Deleting the base removes the chunks of every remaining document.
        assertEquals(0, count("knowledge_base_id", kb));
    }

    /** 对话 useRag、流式 rag_context 引用（关闭重排时走 RRF 融合）、智能对话 search_knowledge 路由。 */
    @Test
    void ragInChatAndSmartChat() throws Exception {
        String t = adminToken(), w = Long.toString(System.nanoTime(), 36);
        String kb = post(KB, t, Map.of("name", "kb-" + w)).body().path("id").asText();
        String doc = upload(kb, t, "pump.md", ("水泵漏水时先关闭进水阀门，再更换密封圈 " + w).getBytes(UTF_8))
                .path("documentId").asText();
        try {
            Map<String, Object> ask = Map.of("query", "水泵漏水 " + w, "useRag", true, "knowledgeBaseId", kb);
            // The non-streaming chat reply must report that at least one retrieved chunk was used.
            assertTrue(post("/api/ai/chat", t, ask).body().path("metadata").path("ragChunksUsed").asInt() > 0);

            // Reranking is turned off so the citation score comes from fused retrieval. The
            // finally block turns it back on even if an assertion fails, so other tests see the
            // normal setting.
            ai.getReranker().setEnabled(false);
            String sse = HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/ai/chat/stream"))
                    .header("Content-Type", "application/json").header("Authorization", "Bearer " + t)
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(ask))).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            // The raw SSE text is scanned for the first line carrying the rag_context event.
            // Parsing starts at the first '{', which skips the line's SSE prefix.
            String line = sse.lines().filter(l -> l.contains("\"rag_context\"")).findFirst().orElseThrow();
            JsonNode cite = objectMapper.readTree(line.substring(line.indexOf('{'))).path("citations").get(0);
            assertEquals(doc, cite.path("documentId").asText());
            // A fused score is expected to stay below 0.05.
            assertTrue(cite.path("score").asDouble() < 0.05, "RRF 融合分");
            ai.getReranker().setEnabled(true);

            // A query starting with the tool's name is expected to route smart chat to
            // search_knowledge, and the tool's first hit must contain the document's token.
            JsonNode smart = post("/api/ai/smart-chat", t, Map.of("query", "search_knowledge " + w)).body();
            assertEquals("search_knowledge", smart.path("toolUsed").asText());
            assertTrue(smart.path("toolResult").path("data").get(0).path("content").asText().contains(w));
        } finally {
            ai.getReranker().setEnabled(true);
            delete(KB + "/" + kb, t);
        }
    }

    private JsonNode upload(String kb, String token, String name, byte[] content) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no filename of its own, so getFilename is overridden. Without it
        // the multipart part would carry no file name and the server could not see the extension.
        form.add("file", new ByteArrayResource(content) {
            @Override public String getFilename() { return name; }
        });
        HttpHeaders h = new HttpHeaders();
        h.setBearerAuth(token);
        h.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The body is returned whatever the status, so callers can read fields such as chunkCount
        // or error.
        return rest.postForEntity(KB + "/" + kb + "/documents", new HttpEntity<>(form, h), JsonNode.class).getBody();
    }

    /**
     * Counts the chunk rows whose given column equals id. It is called with document_id and
     * knowledge_base_id.
     */
    private int count(String column, String id) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM ai_chunk WHERE " + column + " = ?", Integer.class, id);
    }

    /**
     * Builds a one-page PDF with a single line in Helvetica 12. That standard font covers only
     * basic characters, which the base-36 token stays within.
     */
    private static byte[] pdf(String text) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(50, 700);
                cs.showText(text);
                cs.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static byte[] bytes(POIXMLDocument poi) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The resource form of try closes the POI document after writing, once its bytes are in
        // out.
        try (poi) {
            poi.write(out);
        }
        return out.toByteArray();
    }
}
