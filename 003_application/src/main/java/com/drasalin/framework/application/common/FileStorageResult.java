package com.drasalin.framework.application.common;

/**
 * 文件上传结果：存储后的文件名、存储路径、访问地址与字节数。
 */
public record FileStorageResult(String fileName, String storagePath, String url, long fileSize) {}
