// Stand-in for the NightLabs PDF viewer (org.nightlabs.eclipse.ui.pdfviewer), which no registry
// serves: only what ViewPdfWindow calls, written from its calls, on PDFRenderer.
package org.nightlabs.eclipse.ui.pdfviewer;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Shows a document's pages, drawn by PDFRenderer at 72 dpi as they come into view, in a
 * scrolled control.
 */
public class PdfViewer {
	private PdfDocument pdfDocument;
	private final Map<Integer, Image> images = new HashMap<Integer, Image>();

	public void setPdfDocument(PdfDocument pdfDocument) {
		this.pdfDocument = pdfDocument;
	}

	public Control createControl(Composite parent, int style) {
		ScrolledComposite scrolled = new ScrolledComposite(parent, style | SWT.H_SCROLL | SWT.V_SCROLL);
		final Canvas canvas = new Canvas(scrolled, SWT.NONE);
		scrolled.setContent(canvas);
		if (pdfDocument != null) {
			Rectangle2D bounds = pdfDocument.getDocumentBounds();
			canvas.setSize((int) Math.ceil(bounds.getWidth()), (int) Math.ceil(bounds.getHeight()));
		}
		canvas.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				for (int page = 1; pdfDocument != null && page <= pdfDocument.getPdfFile().getNumPages(); page++) {
					Rectangle2D bounds = pdfDocument.getPageBounds(page);
					if (bounds.intersects(e.x, e.y, e.width, e.height)) {
						e.gc.drawImage(getImage(page, bounds), (int) bounds.getX(), (int) bounds.getY());
					}
				}
			}
		});
		canvas.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				for (Image image : images.values()) image.dispose();
			}
		});
		return scrolled;
	}

	private Image getImage(int page, Rectangle2D bounds) {
		Image image = images.get(page);
		if (image == null) {
			int width = (int) bounds.getWidth();
			int height = (int) bounds.getHeight();
			BufferedImage awtImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			awtImage.getGraphics().drawImage(pdfDocument.getPdfFile().getPage(page).getImage(width, height, null, null, true, true), 0, 0, null);
			ImageData data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
			int[] pixels = new int[width];
			for (int y = 0; y < height; y++) {
				awtImage.getRGB(0, y, width, 1, pixels, 0, width);
				data.setPixels(0, y, width, pixels, 0);
			}
			image = new Image(Display.getCurrent(), data);
			images.put(page, image);
		}
		return image;
	}
}
