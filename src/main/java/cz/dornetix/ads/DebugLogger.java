/*
 * Static error logger that writes to the Android error log under one tag when enabled. It also
 * appends to a log file when writeToFile is set and a file has been assigned.
 */
package cz.dornetix.ads;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class DebugLogger {
	
	private static String tag = "APPLIB";
	public static boolean enabled = true;
	
	public static boolean writeToFile = false;
	private static File logFile;
	
	public static void logError(String text) {
		if (enabled) {
			Log.e(tag, text);
		}
		if (writeToFile && logFile != null) {
			try {
				// Each call opens the file in append mode and closes it again, so earlier entries
				// stay and no handle is kept open between calls.
				BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
				writer.append(text);
				writer.newLine();
				writer.close();
			} catch (Exception ex) {
				// A failed file write is only reported to the debug log and never reaches the
				// caller.
				Log.d(tag, ex.toString());
			}
		}
	}
	
	public static void logError(Exception ex) {
		if (enabled) {
			Log.e(tag, "ERROR: ", ex);
		}
		if (writeToFile && logFile != null) {
			try {
				StringWriter sw = new StringWriter();
				// The stack trace is rendered to text first, so the file gets the full trace
				// rather than just the exception message.
				ex.printStackTrace(new PrintWriter(sw));
				String stackTrace = sw.toString();
				BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
				writer.append(stackTrace);
				writer.newLine();
				writer.close();
			} catch (Exception e) {
				Log.d(tag, e.toString());
			}
		}
	}
	
}
