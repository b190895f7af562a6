/*
 * Bare unchecked exception with no message constructor; distinguishable only by its class.
 */
package com.norvinex.adUnitJAR.exceptions;

public class AfAdRequestBadCallException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
}
