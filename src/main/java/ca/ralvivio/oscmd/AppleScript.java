/*
 * Starts osascript with a shell command and returns at once, without waiting for the process or
 * reading its output.
 */
package ca.ralvivio.oscmd;

import ca.ralvivio.dossier.lib.LibPlugin;

import java.io.IOException;

/**
 * Runs commands through osascript, on Mac only.
 */
public class AppleScript {

	/**
	 * Runs the shell command through osascript's "do shell script".
	 */
	public static void doShell(String script) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled in turn.
		String quoted = "\"" + script.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		try {
			Runtime.getRuntime().exec(new String[] {"osascript", "-e", "do shell script " + quoted});
		} catch (IOException e) {
			LibPlugin.log("doShell", e);
		}
	}
}
