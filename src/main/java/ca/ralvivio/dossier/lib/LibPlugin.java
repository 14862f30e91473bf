/*
 * Process-wide helpers. OS flags are computed once from os.name, and a per-user folder is created
 * when the class loads. A lazily created singleton loads its preference store from that folder on
 * first use. Static helpers log to stderr and read, write or delete whole files, logging I/O
 * errors instead of throwing them. Neither getDefault nor getPreferenceStore synchronizes; the
 * first call creates the instance.
 */
package ca.ralvivio.dossier.lib;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Shared services of the application: the per-user folder, its preferences, the log and small
 * file helpers.
 */
public class LibPlugin {
	private static final String OS = System.getProperty("os.name").toLowerCase();
	public static final boolean ON_MAC = OS.indexOf("mac") > -1;
	public static final boolean ON_LINUX = OS.indexOf("linux") > -1;
	public static final boolean ON_MAC_OR_LINUX = ON_MAC || ON_LINUX;
	/** The per-user folder ~/.medoffice/, ending with the separator; created when missing. */
	public static final String MEDOFFICE_HOME = System.getProperty("user.home") + File.separator + ".medoffice" + File.separator;
	static {
		new File(MEDOFFICE_HOME).mkdirs();
	}
	private static LibPlugin plugin;
	private PreferenceStore preferenceStore;

	public static LibPlugin getDefault() {
		if (plugin == null) plugin = new LibPlugin();
		return plugin;
	}

	/**
	 * The preferences, read from MEDOFFICE_HOME/medoffice.prefs when it exists.
	 */
	public IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			// The store is bound to the path even when the file is missing, so a later save writes
			// it there.
			preferenceStore = new PreferenceStore(MEDOFFICE_HOME + "medoffice.prefs");
			try {
				// load() is skipped for a missing file, which it could not open; the store then
				// starts empty.
				if (new File(MEDOFFICE_HOME + "medoffice.prefs").exists()) preferenceStore.load();
			} catch (IOException e) {
				log("erreur", e);
			}
		}
		return preferenceStore;
	}

	/**
	 * The active shell of the application, or null when there is none or when called outside
	 * the SWT UI thread.
	 */
	public Shell getShell() {
		Display display = Display.getCurrent();
		return display == null ? null : display.getActiveShell();
	}

	public static void log(String message, Throwable e) {
		System.err.println(message);
		if (e != null) e.printStackTrace();
	}

	public static void strToFile(String path, String text) {
		try {
			// FileOutputStream replaces any existing file, and getBytes() encodes with the
			// platform default charset, so the text must be read back with that same encoding.
			OutputStream out = new FileOutputStream(path);
			try {
				out.write(text.getBytes());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			log("strToFile " + path, e);
		}
	}

	/**
	 * The file's text in that encoding, or null when it cannot be read.
	 */
	public static String fileToStr(String path, String encoding) {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(path));
			try {
				// The buffer is sized from the file's length at this moment, and readFully must
				// fill it exactly, throwing EOFException if fewer bytes come.
				byte[] data = new byte[(int) new File(path).length()];
				in.readFully(data);
				return new String(data, encoding);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			log("fileToStr " + path, e);
			return null;
		}
	}

	/**
	 * Deletes the file, trying again up to retries more times while it is still there.
	 */
	public static void deleteFile(String path, int retries) {
		File file = new File(path);
		// At most retries + 1 attempts, stopping once the file is gone: retries 2 allows three
		// deletes, and a negative value allows none.
		for (int i = 0; i <= retries && file.exists(); i++) file.delete();
	}
}
