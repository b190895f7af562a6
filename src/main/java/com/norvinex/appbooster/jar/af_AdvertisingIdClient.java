/*
 * Binds to the Google Play services identifier service, waits for its binder, and makes one binder
 * call whose reply string is the id. getAdvertisingIdInfo first checks that it is off the main
 * thread and that the service package is installed. It then binds, waits up to TIMEOUT_S seconds,
 * transacts, and unbinds afterwards.
 */
package com.norvinex.appbooster.jar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from the device's advertising-id service.
 * Throws when no such service answers; callers then use their own device id.
 */
public final class af_AdvertisingIdClient {

	private static final String SERVICE_PACKAGE = "com.google.android.gms";
	private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
	private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	private static final int TIMEOUT_S = 10;

	public static final class AdInfo {
		private final String mId;

		AdInfo(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}

	private af_AdvertisingIdClient() {
	}

	/**
	 * Must not be called on the main thread: it waits for the service.
	 */
	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		// ServiceConnection callbacks arrive on the main thread, so waiting for them there could
		// only time out.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Cannot be called from the main thread");
		}
		// throws NameNotFoundException where the service is not installed
		context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);

		// Capacity 1 used with offer: a second connect callback while a binder is still waiting is
		// dropped rather than blocking the main thread.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (service != null) {
					binders.offer(service);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(SERVICE_PACKAGE);
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IOException("advertising id service not available");
		}
		try {
			// Waits at most 10 seconds; if no binder has arrived by then, an IOException is
			// thrown.
			IBinder binder = binders.poll(TIMEOUT_S, TimeUnit.SECONDS);
			if (binder == null) {
				throw new IOException("advertising id service did not answer");
			}
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				// The interface token must match the service's descriptor for the call to be
				// accepted.
				data.writeInterfaceToken(SERVICE_DESCRIPTOR);
				binder.transact(1, data, reply, 0);
				// Rethrows any exception the service wrote into the reply, before the id is read.
				reply.readException();
				return new AdInfo(reply.readString());
			} finally {
				reply.recycle();
				data.recycle();
			}
		} finally {
			// Releases the binding after success, timeout or a failed call alike.
			context.unbindService(connection);
		}
	}
}
