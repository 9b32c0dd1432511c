/*
 * An empty marker interface with no methods.
 */
package com.pelnonex.view;

public interface PageIndicator {}
