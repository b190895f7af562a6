/*
 * Unchecked exception with no state of its own, recognised by type alone.
 */
package com.norvinex.adUnitJAR.exceptions;

public class AFNoAdException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
}
