/*
 * Unchecked exception type carrying no data; only its class tells callers apart.
 */
package com.norvinex.adUnitJAR.exceptions;

public class AFAdDownloadCancelledException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
}
