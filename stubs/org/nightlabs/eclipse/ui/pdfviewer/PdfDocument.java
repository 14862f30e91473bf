// Stand-in for the NightLabs PDF viewer (org.nightlabs.eclipse.ui.pdfviewer), which no registry
// serves: only what ViewPdfWindow calls, written from its calls, on PDFRenderer.
package org.nightlabs.eclipse.ui.pdfviewer;

import com.sun.pdfview.PDFFile;

import java.awt.geom.Rectangle2D;

/**
 * A PDF file's pages placed on one surface, in points.
 */
public interface PdfDocument {

	PDFFile getPdfFile();

	/** Where the page (numbered from 1) stands. */
	Rectangle2D getPageBounds(int pageNumber);

	/** The surface holding every page. */
	Rectangle2D getDocumentBounds();
}
