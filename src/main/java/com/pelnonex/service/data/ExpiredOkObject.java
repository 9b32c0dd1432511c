/*
 * Adds an expiry value to the status object; it stays -1 when none is set.
 */
package com.pelnonex.service.data;

public class ExpiredOkObject extends OkObject {
	public long expires = -1;
	
}
