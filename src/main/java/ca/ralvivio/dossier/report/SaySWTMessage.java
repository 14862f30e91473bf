/*
 * Both public methods go through choosePrinter. It runs a MsgBox subclass inside Display.syncExec,
 * so the caller blocks until the dialog closes, then returns what the button handler stored. The
 * dialog adds a single-selection list of names, preselects the system default print service when
 * the list holds it, and records the selection only for button 0.
 */
package ca.ralvivio.dossier.report;

import ca.ralvivio.controls.MsgBox;
import ca.ralvivio.dossier.lib.LibPlugin;

import java.util.Arrays;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;

/**
 * Dialogs that ask the user to choose a printer. They open on the SWT UI thread whatever thread
 * calls them.
 */
public class SaySWTMessage {
	private static final String OK = Messages.getString("SaySWTMessage.OK");
	private static final String ANNULER = Messages.getString("SaySWTMessage.ANNULER");
	private static final String IMPRIMANTE = Messages.getString("SaySWTMessage.IMPRIMANTE");
	private static final String CHOISIR_IMPRIMANTE = Messages.getString("SaySWTMessage.CHOISIR_IMPRIMANTE");
	private static final String POUR_LE_RAPPORT = Messages.getString("SaySWTMessage.POUR_LE_RAPPORT");

	/**
	 * Returns the name of the printer the user picked among these, the default print service
	 * preselected, or null when cancelled.
	 */
	public static String getPrinter(String[] printers) {
		return choosePrinter(CHOISIR_IMPRIMANTE, printers);
	}

	/**
	 * The same choice over Report.getPrinters(), naming the report.
	 */
	public static String getDefaultPrinter(String reportName) {
		// The three texts are joined without added spaces, so any spacing must come from the
		// bundle.
		return choosePrinter(CHOISIR_IMPRIMANTE + POUR_LE_RAPPORT + reportName, Report.getPrinters().toArray(new String[0]));
	}

	private static String choosePrinter(final String message, final String[] printers) {
		// A one-element array lets the anonymous classes, which capture only final locals, hand
		// the choice back to the calling thread.
		final String[] choice = new String[1];
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
				// The index is -1 when there is no default service or its name is not in printers;
				// the list then starts with nothing selected.
				final int selected = defaultService == null ? -1 : Arrays.asList(printers).indexOf(defaultService.getName());
				MsgBox box = new MsgBox(LibPlugin.getDefault().getShell(), IMPRIMANTE, message, new String[] {OK, ANNULER}) {
					private List list;

					@Override
					protected Control createPersonnalArea(Composite parent) {
						list = new List(parent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
						list.setItems(printers);
						if (selected > -1) list.select(selected);
						return list;
					}

					@Override
					protected void btnPressed(int btnId) {
						// The list must be read here, before close() disposes it. OK with nothing
						// selected leaves null, the same result as Cancel.
						if (btnId == 0 && list.getSelectionCount() > 0) choice[0] = list.getSelection()[0];
					}
				};
				box.setImageType(SWT.ICON_QUESTION);
				box.open();
			}
		});
		return choice[0];
	}
}
