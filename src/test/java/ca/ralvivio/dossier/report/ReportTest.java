/*
 * End-to-end tests of Report against CUPS with cups-pdf queues named PDF and PDF2. Results are
 * checked by extracting PDF text, counting CUPS jobs or spotting new files in the cups-pdf folder.
 * Printer dialogs are answered by timers that TestSupport.answer sets before the call that opens
 * them. Each test starts without the saved-printer file and ends with useLprMac false, so choices
 * and that printing path do not leak between tests.
 */
package ca.ralvivio.dossier.report;

import static ca.ralvivio.dossier.report.TestSupport.*;
import static org.junit.Assert.*;

import ca.ralvivio.dossier.lib.LibPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.util.JRLoader;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReportTest {
	/**
	 * The tests expect Report to keep, in this file, the printer last chosen for each report and
	 * client.
	 */
	private static final File SAVED = new File(LibPlugin.MEDOFFICE_HOME + "default_printers.list");
	private final IPreferenceStore store = LibPlugin.getDefault().getPreferenceStore();

	@Before
	public void noSavedPrinter() {
		SAVED.delete();
	}

	@After
	public void noLpr() {
		store.setValue("useLprMac", false);
	}

	private static String savedPrinter(String report) throws Exception {
		Properties saved = new Properties();
		saved.load(new FileInputStream(SAVED));
		// The key joins the report name and the clientname environment variable with a colon;
		// where the variable is unset, the key ends in null.
		return saved.getProperty(report + ":" + System.getenv("clientname"));
	}

	@Test
	public void pdfFromDesignAndRows() throws Exception {
		Report report = example();
		Hashtable<String, String> line = new Hashtable<String, String>();
		line.put("ville", "Québec");
		line.put("nom", "Gagnon");
		// The test expects a Hashtable row to be matched to the columns by key, whatever its
		// insertion order.
		report.addLine(line);
		// A row shorter than the columns is kept, its missing cells empty.
		report.addLine(new String[] {"Roy"});
		report.setFormat(Report.FORMAT_PDF);
		report.setShowPdfFile(false);
		String text = text(report.startGeneration());
		// text() strips white space, so the rows' cells appear run together, in row order.
		assertTrue(text, text.contains("TremblayMontréalGagnonQuébecRoy"));
	}

	@Test
	public void showPdfInViewPdfWindow() {
		Report report = example();
		report.setFormat(Report.FORMAT_PDF);
		report.setUseInternalPdfViewer(1);
		// The answer is scheduled before the call; its timer can only fire once the event loop
		// turns, in pump below.
		boolean[] closed = answer("Aperçu: example", null, "Fermer");
		assertNotNull(report.startGeneration());
		pump(closed);
		assertTrue(closed[0]);
	}

	@Test
	public void htmlWithLargerText() throws Exception {
		Report report = example();
		report.setFormat(Report.FORMAT_HTML);
		report.setIncreaseFontSizeHtml(6);
		String html = LibPlugin.fileToStr(report.startGeneration(), "UTF-8");
		// The (?s) flag lets .* cross line breaks, so the pattern can match anywhere in the file.
		assertTrue(html, html.matches("(?s).*font-size: 16px;\">Tremblay</span>.*"));
	}

	@Test
	public void printSavesChoiceThenUsesIt() throws Exception {
		List<String> before = printedFiles();
		Report report = example();
		report.setNombreDeCopies(2);
		boolean[] chosen = answer("Imprimante", "PDF2", "OK");
		// A print is expected to return null rather than a path, to save the choice and to reach
		// the PDF2 output folder.
		assertNull(report.startGeneration());
		assertTrue(chosen[0]);
		assertEquals("PDF2", savedPrinter("example"));
		assertTrue(text(printed(before).getPath()).contains("Tremblay"));

		// The saved printer is used without asking, here through a PDF and PrintPdf.
		store.setValue("useLprMac", true);
		before = printedFiles();
		// Pressing Annuler would only show that a dialog appeared; the flag must stay false.
		boolean[] asked = answer("Imprimante", null, "Annuler");
		example().startGeneration();
		assertFalse(asked[0]);
		// Setting the flag stops the still-pending timer, so it cannot answer a dialog in a later
		// test.
		asked[0] = true;
		assertTrue(printed(before).getName().contains("example"));
	}

	@Test
	public void emptyReportIsNotPrinted() throws Exception {
		int jobs = lastJob();
		// With no rows, the test expects the printer to be asked for, no job to reach CUPS and no
		// choice to be saved.
		Report report = new Report(new File(DESIGN), COLUMNS, new ArrayList<String[]>());
		boolean[] chosen = answer("Imprimante", "PDF", "OK");
		assertNull(report.startGeneration());
		assertTrue(chosen[0]);
		// lastJob counts both finished and pending jobs, so an unchanged number means no job was
		// submitted.
		assertEquals(jobs, lastJob());
		assertFalse(SAVED.exists());
	}

	@Test
	public void cancelledChoicePrintsNothing() throws Exception {
		int jobs = lastJob();
		boolean[] cancelled = answer("Imprimante", null, "Annuler");
		assertNull(example().startGeneration());
		assertTrue(cancelled[0]);
		assertEquals(jobs, lastJob());
	}

	@Test
	public void pdfDirectAsksAgainWhenSavedPrinterFails() throws Exception {
		Properties saved = new Properties();
		// A saved printer that no queue bears makes the direct PDF print fail and ask again.
		saved.setProperty("example:" + System.getenv("clientname"), "Disparue");
		saved.store(new FileOutputStream(SAVED), "");
		List<String> before = printedFiles();
		Report report = example();
		report.setReportUniquePdfName(examplePdf());
		report.setFormat(Report.FORMAT_PDF_DIRECT);
		boolean[] chosen = answer("Imprimante", "PDF2", "OK");
		report.startGeneration();
		assertTrue(chosen[0]);
		// The new choice replaces the failed one in the saved file.
		assertEquals("PDF2", savedPrinter("example"));
		assertTrue(printed(before).getName().contains("example"));
	}

	@Test
	public void pdfFromHtml() throws Exception {
		Report report = new Report("<html><body><p>Bonjour Montréal</p></body></html>");
		report.setReportName("lettre");
		report.setReportUniquePdfName(LibPlugin.MEDOFFICE_HOME + "lettre.pdf");
		report.setFormat(Report.FORMAT_PDF);
		report.setShowPdfFile(false);
		assertTrue(text(report.startGeneration()).contains("BonjourMontréal"));
	}

	@Test
	public void printHtml() throws Exception {
		List<String> before = printedFiles();
		Report report = new Report("<html><body><p>Bonjour Montréal</p></body></html>");
		report.setReportName("lettre");
		report.setReportUniquePdfName(LibPlugin.MEDOFFICE_HOME + "lettre.pdf");
		boolean[] chosen = answer("Imprimante", "PDF", "OK");
		report.startGeneration();
		assertTrue(chosen[0]);
		assertTrue(text(printed(before).getPath()).contains("BonjourMontréal"));

		// Through a PDF and PrintPdf, on the printer saved above.
		store.setValue("useLprMac", true);
		before = printedFiles();
		report.startGeneration();
		assertTrue(printed(before).getName().contains("lettre"));
	}

	@Test
	public void subreportRowsReachTheMaster() throws Exception {
		// Compiled into a report/ subfolder of the folder given to the master Report.
		JasperCompileManager.compileReportToFile("target/test-classes/example.jrxml", "target/test-classes/report/example.jasper");
		Report master = new Report("master", Report.FORMAT_PDF, "target/test-classes/", "target", null);
		Report lines = new Report("lignes", COLUMNS);
		lines.addLine(new String[] {"Gagnon", "Québec"});
		master.addSubReport(lines);
		master.setShowPdfFile(false);
		assertTrue(text(master.startGeneration()).contains("Gagnon"));
	}

	@Test
	public void compileReport() throws Exception {
		// The test expects the compiled file in the per-user folder, under the given name plus
		// .jasper.
		String path = Report.compileReport(LibPlugin.fileToStr("target/test-classes/example.jrxml", "UTF-8"), "compiled");
		assertEquals(LibPlugin.MEDOFFICE_HOME + "compiled.jasper", path);
		assertEquals("example", ((JasperReport) JRLoader.loadObject(new File(path))).getName());
	}

	@Test
	public void reportFromFields() throws Exception {
		// The template is copied to the parent of the per-user folder, where
		// createReportFromFields is expected to find it.
		LibPlugin.strToFile(LibPlugin.MEDOFFICE_HOME + "../generic_template.jrxml", LibPlugin.fileToStr("target/classes/generic_template.jrxml", "UTF-8"));
		String file = LibPlugin.MEDOFFICE_HOME + "fields.jrxml";
		Report.createReportFromFields(Arrays.asList(new Report.FieldData("nom", String.class), new Report.FieldData("age", Integer.class)), file);
		String jrxml = LibPlugin.fileToStr(file, "ISO-8859-1");
		assertTrue(jrxml, jrxml.contains("<field name=\"nom\" class=\"java.lang.String\"/>"));
		assertTrue(jrxml, jrxml.contains("<field name=\"age\" class=\"java.lang.Integer\"/>"));
	}

	@Test
	public void landscapeRecompiles() throws Exception {
		String jrxml = LibPlugin.fileToStr("target/test-classes/example.jrxml", "UTF-8");
		// Swapping the A4 sizes, 595 by 842, makes the design wider than it is high.
		LibPlugin.strToFile(LibPlugin.MEDOFFICE_HOME + "wide.jrxml", jrxml.replace("pageWidth=\"595\" pageHeight=\"842\"", "pageWidth=\"842\" pageHeight=\"595\""));
		File jasper = new File(LibPlugin.MEDOFFICE_HOME + "wide.jasper");
		example().setOrientationOfReport(jasper, true);
		// Reloading the file checks that the recompiled report was written back over it.
		assertEquals(OrientationEnum.LANDSCAPE, ((JasperReport) JRLoader.loadObject(jasper)).getOrientationValue());
	}

	@Test
	public void printersFromJavaAndLpstat() {
		// Java's print services may list more than the two queues, so only inclusion is checked.
		assertTrue(Report.getPrinters().containsAll(Arrays.asList("PDF", "PDF2")));
		store.setValue("useLprMac", true);
		// With useLprMac on, the list is expected to be exactly the two queues, in this order.
		assertEquals(Arrays.asList("PDF", "PDF2"), Report.getPrinters());
	}

	@Test
	public void printFilesLandscape() throws Exception {
		String pdf = examplePdf();
		List<String> before = printedFiles();
		Report.printFiles(Arrays.asList(pdf), "PDF2", 1, true);
		// The output is expected to take the printed file's name as its prefix.
		assertTrue(printed(before).getName().startsWith(new File(pdf).getName()));
	}
}
