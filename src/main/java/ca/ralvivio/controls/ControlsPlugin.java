/*
 * Detects once, when the class loads, whether the JVM runs on Windows.
 */
package ca.ralvivio.controls;

/**
 * What the controls need to know of the system they run on.
 */
public class ControlsPlugin {
	public static final boolean ON_WIN = System.getProperty("os.name").toLowerCase().indexOf("win") > -1;
}
