/*
 * Prints HTML Swing documents: print(Document, ...) loads the document into a private JEditorPane
 * and gives this object to a PrinterJob. The job then calls print(Graphics, PageFormat, int) for
 * page 0, 1, and so on until it gets NO_SUCH_PAGE. Each call lays the root view out again and
 * paints only that page's slice.
 */
package ca.ralvivio.dossier.report;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.View;

/**
 * Prints a Swing text document: it is laid out on the page width, scaled down to fit when asked,
 * and cut into pages.
 */
public class DocumentRenderer implements Printable {
	private boolean scaleWidthToFit = true;
	private final JEditorPane pane = new JEditorPane();

	public void setScaleWidthToFit(boolean scaleWidthToFit) {
		this.scaleWidthToFit = scaleWidthToFit;
	}

	/**
	 * Prints the document on the named printer; the print dialog opens only when asked, and
	 * nothing is printed when it is cancelled.
	 */
	public void print(Document document, String printer, boolean withPrintDialog) throws PrinterException {
		pane.setContentType("text/html");
		pane.setDocument(document);
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintService(PrintPdf.findService(printer));
		job.setPrintable(this);
		if (!withPrintDialog || job.printDialog()) job.print();
	}

	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		View root = pane.getUI().getRootView(pane);
		float width = (float) pageFormat.getImageableWidth();
		double scale = 1;
		// Scaling only shrinks: a minimum width of 600 on a 450 imageable width gives 0.75, while
		// a narrower document stays at 1.
		if (scaleWidthToFit && root.getMinimumSpan(View.X_AXIS) > width) {
			scale = width / root.getMinimumSpan(View.X_AXIS);
		}
		// Laying out at width / scale makes the scaled result fill the page exactly; at 0.75, a
		// 450 width lays out at 600.
		float layoutWidth = (float) (width / scale);
		root.setSize(layoutWidth, Integer.MAX_VALUE);
		float height = root.getPreferredSpan(View.Y_AXIS);
		root.setSize(layoutWidth, height);
		double pageHeight = pageFormat.getImageableHeight() / scale;
		// With a document 2000 high and pages 800 high, indices 0 to 2 print, and index 3 starts
		// at 2400, which ends the job.
		if (pageIndex * pageHeight >= height) return NO_SUCH_PAGE;
		Graphics2D g2 = (Graphics2D) graphics;
		g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		g2.scale(scale, scale);
		g2.translate(0, -pageIndex * pageHeight);
		g2.clip(new Rectangle(0, (int) (pageIndex * pageHeight), (int) layoutWidth, (int) pageHeight));
		root.paint(g2, new Rectangle(0, 0, (int) layoutWidth, (int) height));
		return PAGE_EXISTS;
	}
}
