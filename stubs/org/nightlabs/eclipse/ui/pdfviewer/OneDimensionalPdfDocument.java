// Stand-in for the NightLabs PDF viewer (org.nightlabs.eclipse.ui.pdfviewer), which no registry
// serves: only what ViewPdfWindow calls, written from its calls, on PDFRenderer.
package org.nightlabs.eclipse.ui.pdfviewer;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.geom.Rectangle2D;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The pages laid one under the other, a gap between them.
 */
public class OneDimensionalPdfDocument implements PdfDocument {
	private static final int GAP = 10;
	private final PDFFile pdfFile;
	private final Rectangle2D[] pageBounds;
	private final Rectangle2D documentBounds = new Rectangle2D.Double();

	public OneDimensionalPdfDocument(PDFFile pdfFile, IProgressMonitor monitor) {
		this.pdfFile = pdfFile;
		pageBounds = new Rectangle2D[pdfFile.getNumPages()];
		monitor.beginTask("", pageBounds.length);
		double y = 0;
		for (int i = 0; i < pageBounds.length; i++) {
			PDFPage page = pdfFile.getPage(i + 1);
			pageBounds[i] = new Rectangle2D.Double(0, y, page.getWidth(), page.getHeight());
			documentBounds.add(pageBounds[i]);
			y += page.getHeight() + GAP;
			monitor.worked(1);
		}
		monitor.done();
	}

	public PDFFile getPdfFile() {
		return pdfFile;
	}

	public Rectangle2D getPageBounds(int pageNumber) {
		return pageBounds[pageNumber - 1];
	}

	public Rectangle2D getDocumentBounds() {
		return documentBounds;
	}
}
