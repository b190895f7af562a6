/* Stand-in for the adsdk SDK of MNG perf (com.adsdk.sdk): only what MNGMngPerfAdapter calls; loads go through standin.AdStandIn, nothing goes to the network. */
package com.adsdk.sdk;

public interface AdListener {

	void adClicked();

	void adClosed(Ad ad, boolean completed);

	void adLoadSucceeded(Ad ad);

	void adShown(Ad ad, boolean succeeded);

	void noAdFound();
}
