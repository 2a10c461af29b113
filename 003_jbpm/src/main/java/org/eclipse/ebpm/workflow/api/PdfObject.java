/*
 * Copies a stream into memory once, so the bytes serialize with the object and can be reread
 * through a fresh stream on each getInputStream call.
 */
package org.eclipse.ebpm.workflow.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A PDF document's bytes, read once from the given stream.
 */
public class PdfObject implements java.io.Serializable {

	private static final long serialVersionUID = -2385619840266114270L;

	private byte[] content;

	/**
	 * Reads the stream to its end without closing it, so the caller still owns and closes it; an
	 * empty stream gives an empty array.
	 */
	public PdfObject(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = inputStream.read(buffer)) != -1;) {
			out.write(buffer, 0, read);
		}
		content = out.toByteArray();
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(content);
	}

}
