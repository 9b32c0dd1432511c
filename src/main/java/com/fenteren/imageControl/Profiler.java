/*
 * Running average of reported long values, with both methods synchronized on the instance. With no
 * values yet, getAverage returns NaN, because it computes 0f / 0.
 */
package com.fenteren.imageControl;

class Profiler {
	private long count = 0;
	private long summing = 0;
	
	public synchronized double getAverage() {
		return 1f * summing / count;
	}

	public synchronized void setNewValue(long newValue) {
		this.summing += newValue;
		count ++;
	}
}
