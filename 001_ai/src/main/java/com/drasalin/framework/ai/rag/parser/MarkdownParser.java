/*
 * Turns .md and .txt uploads into plain text by reading the whole stream and decoding it as UTF-8.
 */
package com.drasalin.framework.ai.rag.parser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Markdown/TXT 文本解析器 — 直接读取 UTF-8
 */
public class MarkdownParser implements IDocumentParser {

    @Override
    public List<String> getSupportedExtensions() {
        return List.of(".md", ".txt");
    }

    @Override
    public String parse(InputStream inputStream, String fileName) throws Exception {
        // Reads the entire stream into memory and returns it untrimmed, unlike PdfParser.
        return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
    }
}
