/* Stand-in for the adsdk SDK of MNG perf (com.adsdk.sdk): only what MNGMngPerfAdapter calls; loads go through standin.AdStandIn, nothing goes to the network. */
package com.adsdk.sdk;

public interface Ad {
}
