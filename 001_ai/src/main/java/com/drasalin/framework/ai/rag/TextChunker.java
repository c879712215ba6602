/*
 * Splits text into overlapping chunks sized by a character budget derived from token limits,
 * walking paragraphs in order and packing them greedily. Indices run from 0 in output order, and
 * each chunk's token count is estimated from its character mix. Null or blank input gives an empty
 * list.
 */
package com.drasalin.framework.ai.rag;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 文本分块器——按段落累积，基于 Token 估算的窗口切割。
 * <p>
 * 采用 maxTokens 窗口 + overlapTokens 重叠的滑动切割。
 * {@link #chunkText(String)} 使用默认值 512 / 50。
 */
public final class TextChunker {

    private TextChunker() {}

    public static List<TextChunk> chunkText(String text) {
        return chunkText(text, 512, 50);
    }

    public static List<TextChunk> chunkText(String text, int maxTokens, int overlapTokens) {
        if (text == null || text.isBlank()) return new ArrayList<>();

        // Token → 字符估算（按每字约 1.5 token）
        int maxChars = (int) (maxTokens / 1.5);
        // With the defaults, 512 / 1.5 gives 341 characters per chunk and 50 / 1.5 gives 33
        // overlap characters, leaving 308-character pieces.
        int overlapChars = (int) (overlapTokens / 1.5);
        // 超出窗口的长段落按此长度切段（留出重叠前缀的位置）
        int pieceChars = Math.max(1, maxChars - overlapChars);

        // Paragraphs are separated by a blank line with either \n or \r\n endings; a paragraph
        // that is empty after trimming yields no pieces.
        String[] paragraphs = text.split("\\r?\\n\\r?\\n");
        List<TextChunk> chunks = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int chunkIndex = 0;

        for (String para : paragraphs) {
            String paragraph = para.trim();
            for (int start = 0; start < paragraph.length(); start += pieceChars) {
                String piece = paragraph.substring(start, Math.min(paragraph.length(), start + pieceChars));

                // A chunk is flushed only when adding the piece would pass maxChars and something
                // is already pending, so the first piece is always taken.
                if (current.length() + piece.length() + 1 > maxChars && !current.isEmpty()) {
                    chunks.add(buildChunk(current.toString(), chunkIndex++));
                    String overlapText = current.toString();
                    current.setLength(0);
                    // The last overlapChars characters of the flushed text, including its trailing
                    // separator, seed the next chunk; text no longer than the overlap is not
                    // carried.
                    if (overlapChars > 0 && overlapText.length() > overlapChars) {
                        current.append(overlapText.substring(overlapText.length() - overlapChars));
                        current.append("\n\n");
                    }
                }
                current.append(piece);
                current.append("\n\n");
            }
        }

        if (!current.isEmpty()) {
            chunks.add(buildChunk(current.toString(), chunkIndex));
        }

        return chunks;
    }

    private static TextChunk buildChunk(String content, int index) {
        TextChunk c = new TextChunk();
        c.setContent(content.trim());
        c.setIndex(index);
        // The estimate uses the untrimmed text, so trailing separators each add 0.3.
        c.setTokenCount(estimateTokens(content));
        return c;
    }

    private static int estimateTokens(String text) {
        // Counts chars in U+4E00 to U+9FFF at 1.5 tokens and all others at 0.3, truncating the
        // sum: 100 such chars plus 10 others give 153.
        int chineseChars = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= 0x4e00 && ch <= 0x9fff) chineseChars++;
        }
        int otherChars = text.length() - chineseChars;
        return (int) (chineseChars * 1.5 + otherChars * 0.3);
    }

    @Getter
    @Setter
    public static class TextChunk {
        private String content = "";
        private int index;
        private int tokenCount;
    }
}
