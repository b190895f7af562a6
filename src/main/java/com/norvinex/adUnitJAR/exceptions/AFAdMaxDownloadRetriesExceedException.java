/*
 * Declares a bare unchecked exception; it has only the default no-argument constructor.
 */
package com.norvinex.adUnitJAR.exceptions;

public class AFAdMaxDownloadRetriesExceedException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
}
