/* Stand-in for the SmartAdServer SDK (com.smartadserver.android.library): only what MNGSASAdapter calls; loads go through standin.AdStandIn. */
package com.smartadserver.android.library.model;

public class SASAdElement {
}
