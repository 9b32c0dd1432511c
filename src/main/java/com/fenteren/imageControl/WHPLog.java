/*
 * Builds log text by appending a throwable's stack trace to a message, then sends it to the
 * Android error or warning log. getStackTraceString renders the throwable and its cause chain in
 * the usual Java layout, prefixing each frame line with the Constants.LOG_TAG value and collapsing
 * frames that a cause shares with its enclosing trace. It returns an empty string for null, or
 * when any throwable in the cause chain is an UnknownHostException.
 */
package com.fenteren.imageControl;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

/**
 * Logging helpers that append the stack trace to the message.
 */
class WHPLog {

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
			printStackTrace(tr, pw, Constants.LOG_TAG, null);
		} catch (IOException e) {
			// Appendable declares IOException, so the catch is needed to compile; a PrintWriter
			// over a StringWriter does not throw it.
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
			// Prints only the frames not shared with the parent, e.g. 5 frames with 3 shared
			// prints 2 lines and then "... 3 more".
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
			// Passes this stack down so the cause's shared tail is collapsed against it.
			printStackTrace(cause, writer, tag, stack);
		}
	}

	private static int countDuplicates(StackTraceElement[] stack, StackTraceElement[] parentStack) {
		int duplicates = 0;
		int parentIndex = parentStack.length;
		int thisIndex = stack.length;
		// Walks both arrays from the end and counts equal frames until the first mismatch or until
		// either array runs out.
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
