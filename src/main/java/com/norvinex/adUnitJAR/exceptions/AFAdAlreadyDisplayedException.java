/*
 * Declares an unchecked exception that adds no fields or constructors beyond its default.
 */
package com.norvinex.adUnitJAR.exceptions;

public class AFAdAlreadyDisplayedException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
}
