package com.fenteren.imageControl;

import java.lang.ref.WeakReference;

/**
 * A Runnable that holds its object weakly: a posted runnable does not keep the object alive, and
 * run(T) is skipped once the object has been collected.
 */
public abstract class WeakReferenceRunnable<T> implements Runnable {

	private final WeakReference<T> mObjectRef;

	public WeakReferenceRunnable(T object) {
		mObjectRef = new WeakReference<T>(object);
	}

	@Override
	public final void run() {
		// Read once into a local, so the object can't be collected between the check and the call.
		T object = mObjectRef.get();
		if (object != null) {
			run(object);
		}
	}

	public abstract void run(T object);
}
