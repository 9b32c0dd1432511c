/*
 * Resolves a MIME type for a URL string. It tries the file extension through the platform
 * MimeTypeMap first, then falls back to the ContentResolver, and throws
 * CantDetermineMimeTypeException when both give null. The isImage, isMovie, isGif and isSVG
 * helpers either resolve the type that way or take a type string directly, then test it with a
 * case-insensitive substring search.
 */
package com.pelnonex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class MimeTypeUtils {

	private static final boolean DEBUG = false;
	private static final String TAG = "plague.MimeTypUtils";

	public static String getFileExtensionFromUrl(String url) {
		String extension = "";
		if (!TextUtils.isEmpty(url)) {
			int position = url.lastIndexOf('#');
			// A '#' or '?' at index 0 is kept, because only positions above zero are cut.
			if ( position > 0) {
				url = url.substring(0, position);
			}

			position = url.lastIndexOf('?');
			if ( position > 0) {
				url = url.substring(0, position);
			}

			position = url.lastIndexOf('/');
			final String lastPart = position >= 0 ? url.substring(position + 1) : url;

			if (!lastPart.isEmpty() && Pattern.matches("[a-zA-Z_0-9\\.\\-\\(\\)\\%\\+]+", lastPart) ) {
				position = lastPart.lastIndexOf('.');
				if ( position >= 0) {
					extension = lastPart.substring(position + 1);
				}
			}
		}
		return extension;
	}
    
    /**
     * Returns false exactly when getMimeType throws; the type it found is discarded, so a caller
     * that then needs it runs the lookup again.
     */
    public static boolean canDetermineMimeType(Context context, String url) {
        boolean result = true;
        try {
            getMimeType(context, url);
        } catch (CantDetermineMimeTypeException ex) {
            result = false;
        }
        return result;
    }

	public static String getMimeType(Context context, @NotNull String url) throws CantDetermineMimeTypeException {

		String type = null;
		String extension = getFileExtensionFromUrl(url);
		if (extension != null) {
			extension = extension.toLowerCase();
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}

		// The resolver is asked only when the extension table returned null, and it parses the
		// whole string as a Uri.
		if (type == null) {
			Uri uri = Uri.parse(url);
			ContentResolver cR = context.getContentResolver();
			type = cR.getType(uri);
		}

		if (type == null) {
			throw new CantDetermineMimeTypeException("Mime type can not be determine for url = " + url);
		}

		return type;
	}

	public static boolean isImage(Context context, String uri) throws CantDetermineMimeTypeException {
		String mimeType = getMimeType(context, uri);
		return isImage(mimeType);
	}
	
	/**
	 * Substring match, so "image/jpeg" and "image/png" count while "image/gif" and "image/webp" do
	 * not.
	 */
	public static boolean isImage(String mimeType) {
		Pattern p = Pattern.compile("(jpg)|(jpeg)|(png)", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(mimeType);
		boolean isImage = m.find();
		return isImage;
	}

	public static boolean isMovie(Context context, String uri) throws CantDetermineMimeTypeException {
		String mimeType = getMimeType(context, uri);
		return isMovie(mimeType);
	}
	
	/**
	 * Any type containing "mp4" in any case, such as "video/mp4", counts.
	 */
	public static boolean isMovie(String mimeType) {
		Pattern p = Pattern.compile("(mp4)", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(mimeType);
		boolean isImage = m.find();
		return isImage;
	}

	public static boolean isGif(Context context, String uri) throws CantDetermineMimeTypeException {
		String mimeType = getMimeType(context, uri);
		return isGif(mimeType);
	}
	
	public static boolean isGif(String mimeType) {
		Pattern p = Pattern.compile("(gif)", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(mimeType);
		boolean isImage = m.find();
		return isImage;
	}

	public static boolean isSVG(Context context, String uri) throws CantDetermineMimeTypeException {
		String mimeType = getMimeType(context, uri);
		return isSVG(mimeType);
	}

	/**
	 * "image/svg+xml" matches, since "svg" only has to appear somewhere in the text.
	 */
	public static boolean isSVG(String mimeType) {
		Pattern p = Pattern.compile("svg", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(mimeType);
		boolean isImage = m.find();
		return isImage;
	}
}
