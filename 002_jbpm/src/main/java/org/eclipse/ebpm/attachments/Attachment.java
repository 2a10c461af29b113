package org.eclipse.ebpm.attachments;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.FileTypeMap;

/**
 * An attachment of the store: a file whose name is the attachment id.
 */
public class Attachment {

	/** Content types by file name: the JDK's table first (it knows pdf, png, xml...), then the activation defaults. */
	private static final FileTypeMap CONTENT_TYPES = new FileTypeMap() {

		public String getContentType(File file) {
			return getContentType(file.getName());
		}

		public String getContentType(String fileName) {
			String type = URLConnection.guessContentTypeFromName(fileName);
			return type != null ? type : FileTypeMap.getDefaultFileTypeMap().getContentType(fileName);
		}

	};

	private String exId;
	private File file;

	public Attachment(String exId, File file) {
		this.exId = exId;
		this.file = file;
	}

	/** The attachment id, i.e. the file name in the store. */
	public String getExId() {
		return exId;
	}

	/** The file's content; its content type comes from the file name (application/octet-stream when unknown). */
	public DataHandler getDh() {
		FileDataSource source = new FileDataSource(file);
		source.setFileTypeMap(CONTENT_TYPES);
		return new DataHandler(source);
	}

	/** The file's bytes, read on each call. */
	public byte[] getData() throws IOException {
		return Files.readAllBytes(file.toPath());
	}

}
