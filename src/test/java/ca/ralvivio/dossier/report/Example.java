/*
 * Command-line driver: arguments from index 3 on become comma-split rows, the design's .jrxml name
 * is turned into the .jasper name, and the report is generated in the chosen format, with the
 * result printed.
 */
package ca.ralvivio.dossier.report;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * Fills a .jrxml design with rows given on the command line:
 * Example design.jrxml pdf|html|print col1,col2 val1,val2 ...
 * With pdf the PDF is shown in ViewPdfWindow until it is closed.
 */
public class Example {

	public static void main(String[] args) {
		List<String[]> lines = new ArrayList<String[]>();
		for (int i = 3; i < args.length; i++) {
			lines.add(args[i].split(","));
		}
		// The pattern is anchored at the end, so a.jrxml becomes a.jasper and other names pass
		// unchanged.
		File design = new File(args[0].replaceAll("\\.jrxml$", ".jasper"));
		Report report = new Report(design, args[2].split(","), lines);
		Display display = Display.getDefault();
		if (args[1].equals("pdf")) {
			report.setFormat(Report.FORMAT_PDF);
			report.setUseInternalPdfViewer(1);
		}
		else report.setFormat(args[1].equals("html") ? Report.FORMAT_HTML : Report.FORMAT_PRINT);
		System.out.println(report.startGeneration());
		// The viewer opens from the event queue and blocks until it is closed.
		while (display.readAndDispatch());
	}
}
