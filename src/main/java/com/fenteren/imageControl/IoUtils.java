package com.fenteren.imageControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

	private static final int BUFFER_SIZE = 8 * 1024;

	/**
	 * Copies the whole stream into the file, replacing its content. The input stream is left
	 * open.
	 */
	public static void copy(InputStream is, File file) throws IOException {
		// Truncates an existing file.
		OutputStream os = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((n = is.read(buffer)) != -1) {
				os.write(buffer, 0, n);
			}
		} finally {
			// Closed even when reading fails. The file then keeps what was copied so far.
			os.close();
		}
	}
}
