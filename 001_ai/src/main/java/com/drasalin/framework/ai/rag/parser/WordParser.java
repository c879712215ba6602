/*
 * Extracts the plain text of a .docx through XWPFWordExtractor and trims the result. The
 * try-with-resources block closes the extractor.
 */
package com.drasalin.framework.ai.rag.parser;

import java.io.InputStream;
import java.util.List;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Word 文档解析器（.docx）— Apache POI
 */
public class WordParser implements IDocumentParser {

    @Override
    public List<String> getSupportedExtensions() {
        return List.of(".docx");
    }

    @Override
    public String parse(InputStream inputStream, String fileName) throws Exception {
        try (XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(inputStream))) {
            return extractor.getText().trim();
        }
    }
}
