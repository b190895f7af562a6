/*
 * Declares an empty class with no fields or methods.
 */
package com.norvinex.adUnitJAR.display;

public class AdDisplayParams {
}
