/*
 * Holds a single static method that takes a purchase id string.
 */
package com.pelnonex.billing;

public class BillingProxy {

    public static void purcahse(String pId) {

    }
}
