/*
 * Extracts plain text from .pdf uploads with PDFBox, loading the whole file into memory and
 * stripping text from every page.
 */
package com.drasalin.framework.ai.rag.parser;

import java.io.InputStream;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * PDF 文档解析器 — Apache PDFBox
 */
public class PdfParser implements IDocumentParser {

    @Override
    public List<String> getSupportedExtensions() {
        return List.of(".pdf");
    }

    @Override
    public String parse(InputStream inputStream, String fileName) throws Exception {
        // try-with-resources closes the PDDocument even if text extraction throws.
        try (PDDocument document = Loader.loadPDF(inputStream.readAllBytes())) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Leading and trailing whitespace is trimmed from the extracted text.
            return stripper.getText(document).trim();
        }
    }
}
