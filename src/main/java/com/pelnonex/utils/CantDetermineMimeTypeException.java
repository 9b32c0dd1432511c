/*
 * Checked IOException subtype that MimeTypeUtils.getMimeType throws when no MIME type can be
 * found; each constructor only passes its arguments on to IOException.
 */
package com.pelnonex.utils;

import java.io.IOException;

public class CantDetermineMimeTypeException extends IOException {
    public CantDetermineMimeTypeException() {
        super();
    }

    public CantDetermineMimeTypeException(String detailMessage) {
        super(detailMessage);
    }

    public CantDetermineMimeTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public CantDetermineMimeTypeException(Throwable cause) {
        super(cause);
    }
}
