package com.parse;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Parse keeps its setup for the whole process, and Parse.initialize refuses a second one.
 * Robolectric makes a new Application (which initializes Parse) for each test in the same
 * process: this drops Parse's setup before each test, as a new process would.
 */
public class ParseRobolectricReset implements TestEnvironmentLifecyclePlugin {

	/**
	 * Robolectric calls this before each test builds its Application, so that Application's
	 * Parse.initialize finds no earlier setup.
	 */
	@Override
	public void onSetupApplicationState() {
		try {
			Parse.destroy();
		} catch (NullPointerException e) {
			// its offline queue was made without the network permission: no notifier to stop
			ParseCorePlugins.getInstance().reset();
			ParsePlugins.reset();
		}
	}
}
