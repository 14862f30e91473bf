/*
 * Checks ViewPdfWindow on a PDF file and on that PDF's bytes through the dialogs it raises: each
 * answer call is set up before the window is built, and its returned flag is asserted only
 * afterwards. Printing is checked through the files and job count that TestSupport reports.
 */
package ca.ralvivio.dossier.report;

import static ca.ralvivio.dossier.report.TestSupport.*;
import static org.junit.Assert.*;

import ca.ralvivio.dossier.lib.LibPlugin;

import java.io.File;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class ViewPdfWindowTest {

	@Test
	public void fileShownThenPrinted() throws Exception {
		File pdf = new File(examplePdf());
		List<String> before = printedFiles();
		boolean[] print = answer("Aperçu: " + pdf.getName(), null, "Imprimer");
		boolean[] chosen = answer("Imprimante", "PDF2", "OK");
		// open() is expected to give 0 when the preview ends by printing.
		assertEquals(0, new ViewPdfWindow(null, pdf).open());
		assertTrue(print[0] && chosen[0]);
		assertTrue(printed(before).getName().startsWith(pdf.getName()));
	}

	@Test
	public void scannedBytesShown() throws Exception {
		byte[] data = LibPlugin.fileToStr(examplePdf(), "ISO-8859-1").getBytes("ISO-8859-1");
		boolean[] closed = answer("", null, "Fermer");
		// Closing with Fermer is expected to give 1.
		assertEquals(1, new ViewPdfWindow(new Shell(Display.getDefault()), data).open());
		assertTrue(closed[0]);
	}

	@Test
	public void noPdfGivesErrorDialog() throws Exception {
		boolean[] fileError = answer("Erreur", null, "OK");
		// The error must come from the constructor alone, since open() is never called here.
		new ViewPdfWindow(null, new File(DESIGN.replace(".jasper", ".jrxml")));
		assertTrue(fileError[0]);
		boolean[] bytesError = answer("Erreur", null, "OK");
		new ViewPdfWindow(new Shell(Display.getDefault()), "pas un pdf".getBytes());
		assertTrue(bytesError[0]);
	}

	@Test
	public void cancelledPrinterChoicePrintsNothing() throws Exception {
		int jobs = lastJob();
		answer("Aperçu", null, "Imprimer");
		boolean[] cancelled = answer("Imprimante", null, "Annuler");
		new ViewPdfWindow(null, new File(examplePdf())).open();
		assertTrue(cancelled[0]);
		// An unchanged last job number shows that nothing was sent to the printer.
		assertEquals(jobs, lastJob());
	}
}
