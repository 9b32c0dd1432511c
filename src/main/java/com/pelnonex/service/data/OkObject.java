/*
 * Holds a single status string; subclasses such as ExpiredOkObject add fields to it.
 */
package com.pelnonex.service.data;

public class OkObject {
	
	public String status;
}
