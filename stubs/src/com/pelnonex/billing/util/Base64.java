// Stand-in for the store's in-app billing sample code (com.pelnonex.billing.util) Base64. It does
// not decode: the billing key is built from hidden strings and stays unknown, and the stand-in
// billing checks no key.
package com.pelnonex.billing.util;

public class Base64 {

    public static byte[] decode(String s) throws Base64DecoderException {
        throw new Base64DecoderException("the billing stand-in's Base64 does not decode");
    }
}
