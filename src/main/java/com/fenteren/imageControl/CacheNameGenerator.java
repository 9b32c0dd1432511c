/*
 * Single-method contract that turns a URL string into a String name.
 */
package com.fenteren.imageControl;

public interface CacheNameGenerator
{
	public String generate(String url);
}
