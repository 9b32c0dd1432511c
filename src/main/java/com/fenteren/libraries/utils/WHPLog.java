/*
 * Prepares log text by adding a throwable's stack trace after a message and writes it to the
 * Android error or warning log. getStackTraceString lays out the throwable and its causes in the
 * usual Java format, starts every frame line with the fixed tag "whp", and folds frames that a
 * cause shares with its enclosing trace into a count. For null, or for any cause chain that
 * contains an UnknownHostException, it returns an empty string.
 */
package com.fenteren.libraries.utils;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

/**
 * Logging helpers that append the stack trace to the message.
 */
public class WHPLog {

	public static int e(String tag, String msg, Throwable tr) {
		final StringBuilder sb = new StringBuilder();
		sb.append(msg).append("\n");
		sb.append(getStackTraceString(tr));
		return Log.e(tag, sb.toString());
	}

	public static int w(String tag, String msg, Throwable tr) {
		final StringBuilder sb = new StringBuilder();
		sb.append(msg).append("\n");
		sb.append(getStackTraceString(tr));
		return Log.w(tag, sb.toString());
	}

	public static String getStackTraceString(Throwable tr) {
		if (tr == null) {
			return "";
		}

		// Skip traces caused by an unknown host.
		for (Throwable t = tr; t != null; t = t.getCause()) {
			if (t instanceof UnknownHostException) {
				return "";
			}
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			printStackTrace(tr, pw, "whp", null);
		} catch (IOException e) {
			// The catch exists only because Appendable declares IOException; writing through a
			// PrintWriter into a StringWriter never raises it.
			throw new AssertionError();
		}
		return sw.toString();
	}

	private static void printStackTrace(Throwable tr, Appendable writer, String tag, StackTraceElement[] parentStack)
			throws IOException {
		// Print our stack trace
		writer.append(tr.toString());
		writer.append("\n");

		StackTraceElement[] stack = tr.getStackTrace();
		int duplicates = 0;
		if (stack != null) {
			// Count duplicates in stack.
			if (parentStack != null) {
				duplicates = countDuplicates(stack, parentStack);
			}
			// Writes only the frames not shared with the parent, e.g. 6 frames with 4 shared
			// writes 2 lines and then "... 4 more".
			for (int i = 0; i < stack.length - duplicates; i++) {
				writer.append(tag);
				writer.append("\tat ");
				writer.append(stack[i].toString());
				writer.append("\n");
			}
			if (duplicates > 0) {
				writer.append(tag);
				writer.append("\t... ");
				writer.append(Integer.toString(duplicates));
				writer.append(" more\n");
			}
		}

		// Print our cause, if any
		Throwable cause = tr.getCause();
		if (cause != null) {
			writer.append(tag);
			writer.append("Caused by: ");
			// The current stack becomes the parent, so the cause's matching tail is folded against
			// it.
			printStackTrace(cause, writer, tag, stack);
		}
	}

	private static int countDuplicates(StackTraceElement[] stack, StackTraceElement[] parentStack) {
		int duplicates = 0;
		int parentIndex = parentStack.length;
		int thisIndex = stack.length;
		// Compares both arrays from the last frame backwards and stops at the first unequal pair
		// or when either array is used up.
		while (--thisIndex >= 0 && --parentIndex >= 0) {
			StackTraceElement parentFrame = parentStack[parentIndex];
			if (!parentFrame.equals(stack[thisIndex])) {
				break;
			}
			duplicates++;
		}
		return duplicates;
	}
}
