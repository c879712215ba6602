/*
 * Abstracts a file store: upload returns a FileStorageResult, and the other calls find stored
 * content by its storage path string.
 */
package com.drasalin.framework.application.common;

import java.io.InputStream;

public interface IFileStorage {

	FileStorageResult upload(InputStream content, String originalFileName, String contentType, String directory);

	InputStream get(String storagePath);

	void delete(String storagePath);

	boolean exists(String storagePath);

	String getUrl(String storagePath);

	String getProvider();
}
