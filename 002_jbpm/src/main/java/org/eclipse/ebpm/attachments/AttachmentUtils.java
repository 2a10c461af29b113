package org.eclipse.ebpm.attachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the text of the ATTACHMENTS process variable, which lists attachments by name. The format
 * is entries separated by ';', each entry {@code name=id}, where id names a file in the attachment
 * store (see {@link AttachmentFacade}); for example {@code "invoice=inv-42.pdf;photo=p7.jpg"}.
 * Blanks around entries, names and ids are ignored.
 */
public class AttachmentUtils {

	/**
	 * The entries of the text, blank ones left out: {@code "a=1; ;b=2"} gives {@code "a=1"} and
	 * {@code "b=2"}.
	 */
	public static String[] decodeAttachmentsIds(String text) {
		List<String> entries = new ArrayList<String>();
		for (String entry : text.split(";")) {
			if (entry.trim().length() > 0) {
				entries.add(entry.trim());
			}
		}
		return entries.toArray(new String[entries.size()]);
	}

	/**
	 * Attachment name to attachment id, one pair per {@code name=id} entry (split at the first
	 * '='). An entry without '=', or with an empty name or id, is skipped; when a name repeats,
	 * its last entry wins.
	 */
	public static HashMap<String, String> decodeAttachmentsIds(String[] entries) {
		HashMap<String, String> attachments = new HashMap<String, String>();
		for (String entry : entries) {
			int separator = entry.indexOf('=');
			if (separator < 0) {
				continue;
			}
			String name = entry.substring(0, separator).trim();
			String id = entry.substring(separator + 1).trim();
			if (name.length() > 0 && id.length() > 0) {
				attachments.put(name, id);
			}
		}
		return attachments;
	}

}
