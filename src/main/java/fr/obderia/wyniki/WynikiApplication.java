package fr.obderia.wyniki;

import android.app.Application;

import com.parse.Parse;

public class WynikiApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// Parse: push channels and analytics, on the server of the app's settings
		// (a run on a workstation points it elsewhere with the wyniki.parse.server property)
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(System.getProperty("wyniki.parse.server", getString(R.string.parse_server_url)))
				.build());
	}
}
