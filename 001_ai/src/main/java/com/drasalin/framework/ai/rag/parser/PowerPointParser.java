/*
 * Extracts the text of every slide in a .pptx, including speaker notes, and trims it. The
 * try-with-resources block closes the extractor.
 */
package com.drasalin.framework.ai.rag.parser;

import java.io.InputStream;
import java.util.List;

import org.apache.poi.sl.extractor.SlideShowExtractor;
import org.apache.poi.xslf.usermodel.XMLSlideShow;

/**
 * PowerPoint 文档解析器（.pptx）— Apache POI，提取幻灯片文本与备注
 */
public class PowerPointParser implements IDocumentParser {

    @Override
    public List<String> getSupportedExtensions() {
        return List.of(".pptx");
    }

    @Override
    public String parse(InputStream inputStream, String fileName) throws Exception {
        try (SlideShowExtractor<?, ?> extractor = new SlideShowExtractor<>(new XMLSlideShow(inputStream))) {
            // Adds each slide's notes text to the extracted output.
            extractor.setNotesByDefault(true);
            return extractor.getText().trim();
        }
    }
}
