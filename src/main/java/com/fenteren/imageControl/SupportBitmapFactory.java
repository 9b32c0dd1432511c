/*
 * Creates and decodes bitmaps through one object that records each bitmap it hands back, so they
 * can later be recycled one by one or all together. Every creation path ends in the same
 * bookkeeping: the bitmap goes into allocatedBitmaps and, when useHack is set, its byte size is
 * reported to a VMRuntime object found by reflection and the bitmap goes into hackedBitmaps. free
 * reverses that bookkeeping, and freeAll releases everything still recorded. The reflective
 * runtime wrapper is static, so all instances share it; if the lookup fails, its calls do nothing
 * and return false.
 */
package com.fenteren.imageControl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class SupportBitmapFactory {
	private static final String TAG = "SupportBitmapFactory";

	/**
	 * Every bitmap handed out and not yet freed; freeAll drains it.
	 */
	private Set<Bitmap> allocatedBitmaps = new HashSet<Bitmap>();
	private static final VMRuntimeHack runtime = new VMRuntimeHack();
	private final boolean useHack;

	public SupportBitmapFactory(boolean useHack) {
		this.useHack = useHack;
	}

	/**
	 * Only the bitmaps reported to the runtime, so free reverses a report only for these.
	 */
	private Set<Bitmap> hackedBitmaps = new HashSet<Bitmap>();

	/**
	 * A null decode result is returned as is and not recorded.
	 */
	public android.graphics.Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
		android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(is, outPadding, opts);
		if (bitmap != null) {
			alloc(bitmap);
		}
		return bitmap;
	}

	/**
	 * Unlike decodeStream, a failed decode throws, naming both the resource id and its resource
	 * name.
	 */
	public Bitmap decodeResource(Resources res, int id) {
		Bitmap bitmap = BitmapFactory.decodeResource(res, id);
		if (bitmap == null) {
			throw new IllegalStateException("Can not decode resource with id: " + id + "(" + res.getResourceName(id)
					+ ")");
		}
		alloc(bitmap);
		return bitmap;
	}

	public Bitmap createBitmap(int[] colors, int width, int height, Bitmap.Config config) {
		Bitmap bitmap = Bitmap.createBitmap(colors, width, height, config);
		alloc(bitmap);
		return bitmap;
	}

	public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		alloc(bitmap);
		return bitmap;
	}

	private void alloc(Bitmap bitmap) {
		if (useHack) {
			// Size is row bytes times height, e.g. a 100x50 RGB_565 bitmap has 200-byte rows,
			// giving 10000; new memory is reported as freed here, and free later reports the same
			// size as allocated.
			runtime.trackFree(bitmap.getRowBytes() * bitmap.getHeight());
			hackedBitmaps.add(bitmap);
		}
		allocatedBitmaps.add(bitmap);
	}

	/**
	 * Same bookkeeping as the private alloc, for a new RGB_565 bitmap.
	 */
	public Bitmap alloc(int dx, int dy) {
		Bitmap bmp = Bitmap.createBitmap(dx, dy, Bitmap.Config.RGB_565);
		if (useHack) {
			runtime.trackFree(bmp.getRowBytes() * bmp.getHeight());
			hackedBitmaps.add(bmp);
		}
		allocatedBitmaps.add(bmp);
		return bmp;
	}

	public void free(Bitmap bmp) {
		free(bmp, false);
	}

	/**
	 * With safe true the bitmap is not recycled and stays usable; it is only dropped from
	 * tracking.
	 */
	public void free(Bitmap bmp, boolean safe) {
		if (!safe) {
			bmp.recycle();
		}
		if (hackedBitmaps.contains(bmp)) {
			runtime.trackAlloc(bmp.getRowBytes() * bmp.getHeight());
			hackedBitmaps.remove(bmp);
		}
		allocatedBitmaps.remove(bmp);
	}

	public void freeAll() {
		// Iterates over a copy because free removes entries from allocatedBitmaps, which would
		// break iteration over the live set.
		for (Bitmap bmp : new LinkedList<Bitmap>(allocatedBitmaps)) {
			free(bmp);
		}
	}

	static class VMRuntimeHack {
		private Object runtime = null;
		private Method trackAllocation = null;
		private Method trackFree = null;

		/**
		 * Looks up VMRuntime.getRuntime and the two tracking methods; any failure logs a message
		 * and nulls all three fields, so the track methods return early.
		 */
		public VMRuntimeHack() {
			boolean success = false;
			try {
				Class<?> cl = Class.forName("dalvik.system.VMRuntime");
				Method getRt = cl.getMethod("getRuntime");

				Object[] objects = {};

				runtime = getRt.invoke(null, objects);

				trackAllocation = cl.getMethod("trackExternalAllocation", long.class);

				trackFree = cl.getMethod("trackExternalFree", long.class);

				success = true;
			} catch (ClassNotFoundException e) {
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}

			if (!success) {
				Log.i(TAG, "VMRuntime hack does not work!");
				runtime = null;
				trackAllocation = null;
				trackFree = null;
			}
		}

		/**
		 * Returns false when the runtime is missing or the call throws, the call's Boolean result
		 * if it returns one, and true otherwise.
		 */
		public boolean trackAlloc(long size) {
			boolean result = true;
			if (runtime == null) {
				return false;
			}
			try {
				Object res = trackAllocation.invoke(runtime, size);

				if (res instanceof Boolean) {
					result = (Boolean) res;
				}
			} catch (IllegalArgumentException e) {
				result = false;
			} catch (IllegalAccessException e) {
				result = false;
			} catch (InvocationTargetException e) {
				result = false;
			}
			return result;
		}

		/**
		 * Same result rules as trackAlloc, for the external-free call.
		 */
		public boolean trackFree(long size) {
			boolean result = true;
			if (runtime == null) {
				return false;
			}
			try {
				Object res = trackFree.invoke(runtime, size);

				if (res instanceof java.lang.Boolean) {
					result = (Boolean) res;
				}
			} catch (IllegalArgumentException e) {
				result = false;
			} catch (IllegalAccessException e) {
				result = false;
			} catch (InvocationTargetException e) {
				result = false;
			}

			return result;
		}
	}

}
