package org.obrinix.workflow.api.jbpm.pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.eclipse.ebpm.workflow.api.SpagicWorkflowException;
import org.eclipse.ebpm.workflow.api.pdf.IPortableDocumentFormatDocument;

/**
 * A PDF document, such as a task's form template, held open as a PDFBox PDDocument. Templates
 * are named "pdf://Name.pdf" and are read from the directory that the system property
 * obrinix.pdf.templates.dir gives (default "pdf-templates").
 */
public class PortableDocumentFormatDocument implements IPortableDocumentFormatDocument {

	private static final String TEMPLATES_DIR_PROPERTY = "obrinix.pdf.templates.dir";
	private static final String DEFAULT_TEMPLATES_DIR = "pdf-templates";
	private static final String PDF_URL_PREFIX = "pdf://";

	private PDDocument pdf;

	public PortableDocumentFormatDocument(PDDocument pdf) {
		this.pdf = pdf;
	}

	public PDDocument getPdf() {
		return pdf;
	}

	/**
	 * Loads the named template. The returned document is open and belongs to the caller, who
	 * closes it.
	 * @throws SpagicWorkflowException when the template cannot be read as a PDF
	 */
	public static IPortableDocumentFormatDocument getEmptyPDF(String pdfURL) {
		File template = new File(System.getProperty(TEMPLATES_DIR_PROPERTY, DEFAULT_TEMPLATES_DIR)
				, pdfURL.substring(PDF_URL_PREFIX.length()));
		try {
			return new PortableDocumentFormatDocument(PDDocument.load(template));
		} catch (IOException e) {
			throw new SpagicWorkflowException("Cannot read the PDF template " + template.getPath(), e);
		}
	}

}
