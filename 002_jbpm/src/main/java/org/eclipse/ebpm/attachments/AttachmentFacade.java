package org.eclipse.ebpm.attachments;

import java.io.File;

/**
 * Finds attachments in the attachment store: a directory given by the system property
 * {@code obrinix.attachments.dir} (default {@code attachments}, relative to the working
 * directory), read on each call. An attachment id is the name of a file directly in that
 * directory.
 */
public class AttachmentFacade {

	private static final String STORE_DIR_PROPERTY = "obrinix.attachments.dir";
	private static final String DEFAULT_STORE_DIR = "attachments";

	/**
	 * The attachment with this id, or null when the store has no such file.
	 */
	public static Attachment load(String id) {
		File file = new File(System.getProperty(STORE_DIR_PROPERTY, DEFAULT_STORE_DIR), id);
		if (!file.isFile()) {
			return null;
		}
		return new Attachment(id, file);
	}

}
