// Stand-in for the store's in-app billing sample code (com.pelnonex.billing.util): thrown by the
// stand-in Base64, which decodes nothing.
package com.pelnonex.billing.util;

public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
