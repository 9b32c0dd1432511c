/*
 * Keeps a running mean of the values given to setNewValue, with both methods synchronized;
 * getAverage yields NaN before any value arrives.
 */
package com.pelnonex.utils;

public class Profiler {

	private long count = 0;
	private long summing = 0;

	public Profiler() {

	}

	synchronized public double getAverage() {
		return 1.0f * summing / count;
	}

	synchronized public void setNewValue(long value) {
		summing += value;
		count++;
	}
}
