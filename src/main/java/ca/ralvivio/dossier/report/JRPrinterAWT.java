/*
 * printPages sets the paper to the report's page size and orientation and wraps one JRPrinterAWT
 * in a Book that covers the chosen page range. The job then calls print with indices counted from
 * 0 within that range, and firstPage shifts them back to report page indices.
 */
package ca.ralvivio.dossier.report;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporterParameter;
import net.sf.jasperreports.engine.type.OrientationEnum;

/**
 * Prints the pages of a filled report on a printer of a given name, drawing each page with
 * JasperReports' Graphics2D exporter.
 */
public class JRPrinterAWT implements Printable {
	private final JasperPrint jasperPrint;
	private final int firstPage;

	private JRPrinterAWT(JasperPrint jasperPrint, int firstPage) {
		this.jasperPrint = jasperPrint;
		this.firstPage = firstPage;
	}

	/**
	 * Prints pages firstPage to lastPage, that many copies, on the named printer; the print
	 * dialog opens only when asked, and nothing is printed when it is cancelled. The printer used
	 * is recorded through Report.setPrinterUsed.
	 */
	public static void printPages(JasperPrint jasperPrint, int firstPage, int lastPage, boolean withPrintDialog, String printer, int copies) throws PrinterException {
		PrinterJob job = PrinterJob.getPrinterJob();
		PageFormat pageFormat = job.defaultPage();
		Paper paper = new Paper();
		if (jasperPrint.getOrientationValue() == OrientationEnum.LANDSCAPE) {
			pageFormat.setOrientation(PageFormat.LANDSCAPE);
			// In landscape the paper gets the dimensions swapped, because PageFormat.LANDSCAPE
			// turns it back; an 842 by 595 report gets 595 by 842 paper.
			paper.setSize(jasperPrint.getPageHeight(), jasperPrint.getPageWidth());
		} else {
			paper.setSize(jasperPrint.getPageWidth(), jasperPrint.getPageHeight());
		}
		// The imageable area is the whole sheet, so report coordinates map one to one with no
		// margin offset.
		paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
		pageFormat.setPaper(paper);
		Book book = new Book();
		// The count is inclusive: pages 2 to 4 give 3 pages, and indices 0 to 2 map to report
		// pages 2 to 4.
		book.append(new JRPrinterAWT(jasperPrint, firstPage), pageFormat, lastPage - firstPage + 1);
		job.setPageable(book);
		job.setJobName(jasperPrint.getName());
		job.setCopies(copies);
		// A null printer leaves the job's default print service in place.
		if (printer != null) job.setPrintService(PrintPdf.findService(printer));
		// Cancelling returns before printing, so no printer is recorded.
		if (withPrintDialog && !job.printDialog()) return;
		job.print();
		// The name is read after the dialog, so a printer picked there is the one recorded.
		Report.setPrinterUsed(job.getPrintService().getName());
	}

	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		try {
			JRGraphics2DExporter exporter = new JRGraphics2DExporter();
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			// Each page draws on its own copy of the Graphics, so changes the exporter makes to it
			// stay off the caller's context.
			exporter.setParameter(JRGraphics2DExporterParameter.GRAPHICS_2D, (Graphics2D) graphics.create());
			exporter.setParameter(JRExporterParameter.PAGE_INDEX, Integer.valueOf(firstPage + pageIndex));
			exporter.exportReport();
		} catch (JRException e) {
			// Wrapped because Printable.print may only throw PrinterException.
			throw new PrinterException(e.getMessage());
		}
		// The Book's page count, not this method, bounds the indices.
		return PAGE_EXISTS;
	}
}
