/*
 * Turns an .xlsx workbook into Markdown-like text. Each sheet starts with a "## name" heading,
 * followed by one line per row that has content. Formula cells are evaluated, so the computed
 * values appear rather than the formulas.
 */
package com.drasalin.framework.ai.rag.parser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel 文档解析器（.xlsx）— Apache POI，每个工作表一段，每行单元格以 " | " 连接
 */
public class ExcelParser implements IDocumentParser {

    @Override
    public List<String> getSupportedExtensions() {
        return List.of(".xlsx");
    }

    @Override
    public String parse(InputStream inputStream, String fileName) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(inputStream)) {
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            StringBuilder sb = new StringBuilder();
            for (Sheet sheet : workbook) {
                sb.append("## ").append(sheet.getSheetName()).append("\n\n");
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    for (Cell cell : row) {
                        // Values are formatted as they would display, including number and date
                        // formats. Blank cells are dropped, so a row A, empty, C becomes "A | C"
                        // and column positions are lost.
                        String value = formatter.formatCellValue(cell, evaluator).trim();
                        if (!value.isEmpty()) cells.add(value);
                    }
                    // Rows with no non-blank cells produce no line at all.
                    if (!cells.isEmpty()) sb.append(String.join(" | ", cells)).append('\n');
                }
                sb.append('\n');
            }
            // The final trim removes trailing blank lines. A workbook with only empty sheets still
            // yields its headings.
            return sb.toString().trim();
        }
    }
}
