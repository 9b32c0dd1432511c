// Stand-in for the store's in-app billing sample code (com.pelnonex.billing.util): the checked
// exception of a failed blocking billing call. The stand-in's queries don't fail, so it is only declared.
package com.pelnonex.billing.util;

public class IabException extends Exception {
}
