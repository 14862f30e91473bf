/*
 * Prints a loaded PDFFile by giving a PDFPrintPage to a PrinterJob bound to a named print service.
 * The File constructor loads the PDF and checks the name at once, so a missing printer fails
 * before print(). findService also turns names into services for the other printers in this
 * package.
 */
package ca.ralvivio.dossier.report;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPrintPage;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import javax.print.PrintService;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.nightlabs.eclipse.ui.pdfviewer.PdfFileLoader;

/**
 * Prints every page of a PDF on the print service of a given name.
 */
public class PrintPdf {
	private final PDFFile pdfFile;
	private final String printer;
	private final String jobName;
	private final int copies;

	public PrintPdf(PDFFile pdfFile, String printer, String jobName, int copies) {
		this.pdfFile = pdfFile;
		this.printer = printer;
		this.jobName = jobName;
		this.copies = copies;
	}

	/**
	 * Reads the file; throws PrinterException when no printer bears that name.
	 */
	public PrintPdf(File file, String printer, String jobName, int copies) throws IOException, PrinterException {
		this(PdfFileLoader.loadPdf(file, new NullProgressMonitor()), printer, jobName, copies);
		// Called only for its exception; print() looks the service up again.
		findService(printer);
	}

	public void print() throws PrinterException {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintService(findService(printer));
		job.setJobName(jobName);
		job.setCopies(copies);
		job.setPrintable(new PDFPrintPage(pdfFile));
		job.print();
	}

	/**
	 * The print service of that name; PrinterException when there is none.
	 */
	static PrintService findService(String printer) throws PrinterException {
		for (PrintService service : PrinterJob.lookupPrintServices()) {
			// Names must match exactly, case included; the first service with that name wins.
			if (service.getName().equals(printer)) return service;
		}
		throw new PrinterException("Imprimante introuvable : " + printer);
	}
}
