package org.obrinix.workflow.api.jbpm.pdf;

import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.eclipse.ebpm.workflow.api.pdf.IFormsDataFormatDocument;

/**
 * The FDF data of a filled PDF form, held as a PDFBox FDFDocument.
 */
public class FormsDataFormatDocument implements IFormsDataFormatDocument {

	private FDFDocument fdf;

	public FormsDataFormatDocument(FDFDocument fdf) {
		this.fdf = fdf;
	}

	public FDFDocument getFdf() {
		return fdf;
	}

}
