/*
 * Helpers for tests that run against real SWT dialogs and CUPS. answer schedules a repeating 200
 * ms timer on the default Display that looks for a matching shell and presses its button. A
 * blocking dialog's open() runs the event loop, which lets the timer fire while the dialog is up.
 * pump turns the loop when nothing else does, and run executes the lpstat and pdftotext tools that
 * the other helpers parse.
 */
package ca.ralvivio.dossier.report;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Drives dialogs as a user would and reads what reached the cups-pdf printers.
 */
class TestSupport {
	static final String DESIGN = "target/test-classes/example.jasper";
	static final String[] COLUMNS = {"nom", "ville"};
	/**
	 * The cups-pdf output folder is taken to be PDF under the directory HOME gives.
	 */
	static final File PRINTED = new File(System.getenv("HOME"), "PDF");

	/**
	 * Answers the next dialog whose title starts with title: picks item in its list when item is
	 * not null, then presses the button so labelled. The flag returned is set once answered;
	 * after 60 s every shell is closed instead, so that nothing hangs. Setting the flag stops it.
	 */
	static boolean[] answer(final String title, final String item, final String button) {
		final boolean[] answered = new boolean[1];
		final Display display = Display.getDefault();
		// The deadline is fixed once, so retries stop about 60 s after the call, however many have
		// run.
		final long end = System.currentTimeMillis() + 60000;
		display.timerExec(200, new Runnable() {
			public void run() {
				if (answered[0]) return;
				for (Shell shell : display.getShells()) {
					Control pressed = find(shell, Button.class, button);
					// A shell qualifies only when it is visible, its title has that prefix and it
					// holds that button, so other shells with the same title are skipped.
					if (shell.isVisible() && shell.getText().startsWith(title) && pressed != null) {
						// The first List found is used; setSelection leaves nothing selected when
						// the item is not among its items.
						if (item != null) ((org.eclipse.swt.widgets.List) find(shell, org.eclipse.swt.widgets.List.class, null)).setSelection(new String[] {item});
						answered[0] = true;
						// A Selection event drives the same listener a click would, which ends in
						// the dialog's buttonPressed.
						pressed.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				// Rescheduled every 200 ms, about 300 tries within the minute.
				if (System.currentTimeMillis() < end) display.timerExec(200, this);
				else for (Shell shell : display.getShells()) shell.close();
			}
		});
		return answered;
	}

	private static Control find(Composite parent, Class<?> type, String text) {
		for (Control child : parent.getChildren()) {
			// The text test casts to Button, so a non-null text works only when type is Button.
			if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText()))) return child;
			Control found = child instanceof Composite ? find((Composite) child, type, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** Runs the event loop until the dialog is answered or 60 s have passed. */
	static void pump(boolean[] answered) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 60000;
		while (!answered[0] && System.currentTimeMillis() < end) {
			// When the queue is empty, sleep waits for the next event or timer instead of
			// spinning.
			if (!display.readAndDispatch()) display.sleep();
		}
	}

	static Report example() {
		List<String[]> lines = new ArrayList<String[]>();
		lines.add(new String[] {"Tremblay", "Montréal"});
		return new Report(new File(DESIGN), COLUMNS, lines);
	}

	static String examplePdf() {
		Report report = example();
		report.setFormat(Report.FORMAT_PDF);
		report.setShowPdfFile(false);
		return report.startGeneration();
	}

	static List<String> run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		List<String> lines = new ArrayList<String>();
		for (String line = reader.readLine(); line != null; line = reader.readLine()) lines.add(line);
		process.waitFor();
		return lines;
	}

	/** The PDF's text without its white space, as printing may space the letters. */
	static String text(String pdf) throws Exception {
		// The lines' List.toString adds brackets and commas, which are removed with the white
		// space; the lines [Ab, C d] become AbCd.
		return run("pdftotext", pdf, "-").toString().replaceAll("[\\s,\\[\\]]", "");
	}

	/** The number of the last print job CUPS has taken, done or not. */
	static int lastJob() throws Exception {
		int last = 0;
		for (String line : run("lpstat", "-W", "all", "-o")) {
			// Each lpstat line starts with queue-number, so PDF-42 followed by other fields yields
			// 42; a line not in that form stays whole and parseInt rejects it.
			last = Math.max(last, Integer.parseInt(line.replaceAll("^\\S*-(\\d+)\\s.*", "$1")));
		}
		return last;
	}

	static List<String> printedFiles() {
		String[] names = PRINTED.list();
		// A missing folder lists as null and counts as empty.
		return names == null ? new ArrayList<String>() : Arrays.asList(names);
	}

	/** The PDF that cups-pdf wrote since before was listed, waited for up to 60 s. */
	static File printed(List<String> before) throws Exception {
		// 120 tries of 500 ms make up the 60 s.
		for (int i = 0; i < 120; i++) {
			// New files are looked for only when lpstat -o shows no pending job, so output from a
			// running job is not taken.
			if (run("lpstat", "-o").isEmpty()) {
				for (String name : printedFiles()) {
					if (!before.contains(name)) return new File(PRINTED, name);
				}
			}
			Thread.sleep(500);
		}
		fail("nothing printed");
		// fail throws, so this return only satisfies Java's rule that every path returns.
		return null;
	}
}
