/*
 * Declares an unchecked exception type; callers need not declare or catch it.
 */
package com.norvinex.adUnitJAR.exceptions;

public class AFNoInternetException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
}
