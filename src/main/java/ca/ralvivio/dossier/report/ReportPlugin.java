/*
 * Static methods give code and working-directory paths; the lazily created singleton converts
 * XHTML to PDF with ITextRenderer.
 */
package ca.ralvivio.dossier.report;

import ca.ralvivio.dossier.lib.LibPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Where the report library and the application sit, and the HTML to PDF conversion.
 */
public class ReportPlugin {
	private static ReportPlugin plugin;

	public static ReportPlugin getDefault() {
		if (plugin == null) plugin = new ReportPlugin();
		return plugin;
	}

	/**
	 * The folder the library's classes or jar sit in, with its trailing separator.
	 */
	public static String getLocation() {
		try {
			File location = new File(ReportPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// Loaded from a jar, the code source is the jar file itself, so its folder is taken;
			// loaded from a classes folder, that folder is used as is.
			if (location.isFile()) location = location.getParentFile();
			return location.getAbsolutePath() + File.separator;
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The application's folder, its working directory.
	 */
	public static String getMedOfficeLocation() {
		return System.getProperty("user.dir");
	}

	/**
	 * Writes the XHTML text as a PDF file; baseUrl, which may be null, resolves relative links.
	 * Nothing is left at pdfFile when the conversion fails.
	 */
	public void doHtml2Pdf(String html, String pdfFile, String baseUrl) {
		try {
			OutputStream out = new FileOutputStream(pdfFile);
			try {
				ITextRenderer renderer = new ITextRenderer();
				// The renderer parses the text as XML, so it has to be well-formed XHTML.
				renderer.setDocumentFromString(html, baseUrl);
				renderer.layout();
				renderer.createPDF(out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			LibPlugin.log("doHtml2Pdf", e);
			// The finally block has already closed the stream, so the partial file can be deleted
			// here.
			new File(pdfFile).delete();
		}
	}
}
