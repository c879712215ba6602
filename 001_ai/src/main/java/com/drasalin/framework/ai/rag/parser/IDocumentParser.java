package com.drasalin.framework.ai.rag.parser;

import java.io.InputStream;
import java.util.List;

/**
 * 文档解析器接口
 * <p>
 * 实现此接口即可支持自定义文件格式。
 * </p>
 */
public interface IDocumentParser {
    /**
     * 支持的文件扩展名
     *
     * @return 如 [".pdf"]
     */
    List<String> getSupportedExtensions();

    /**
     * 解析输入流为纯文本
     *
     * @param inputStream 文件输入流
     * @param fileName    文件名
     * @return 提取的纯文本内容
     */
    String parse(InputStream inputStream, String fileName) throws Exception;
}
