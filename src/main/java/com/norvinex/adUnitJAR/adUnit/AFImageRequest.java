/*
 * Fetches every image URL added to a request in one background task, then on the main thread
 * stores the bitmaps and tells each listener whether the run worked. Callers add listeners and
 * URLs, call download, and read bitmaps by URL once onImageRequestSuccess arrives. finish cancels
 * the task and drops the listeners and bitmaps. A run succeeds only if every image decodes: one
 * failure discards all bitmaps of that run.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.norvinex.appbooster.jar.af_Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads the images (screenshot, icon) of an ad's app and reports the
 * result to its listeners on the main thread.
 */
public class AFImageRequest {
	public static String CLASS_TAG = "AFAdSDK.AFImageRequest";
	
	private static final int TIMEOUT_MILLIS = 30000;
	
	private long m_nAdAppId;
	/**
	 * Insertion order sets the download order, and adding the same URL string twice keeps one
	 * entry, so that image is fetched once.
	 */
	private Map<String, URL> m_imageURLs = new LinkedHashMap<String, URL>();
	private Map<String, Bitmap> m_imageBitmaps = new HashMap<String, Bitmap>();
	private List<AFImageRequestEvents> m_listeners = new ArrayList<AFImageRequestEvents>();
	private boolean m_isCompleted = false;
	private ImageDownloadAsyncTask m_task;
	
	public AFImageRequest(Context c, long nAdAppId) {
		m_nAdAppId = nAdAppId;
	}
	
	public long getAdAppId() {
		return m_nAdAppId;
	}
	
	public void addListener(AFImageRequestEvents listener) {
		// A listener already present is not added again, so it is notified once per completion.
		if (!m_listeners.contains(listener)) {
			m_listeners.add(listener);
		}
	}
	
	public void addImageForDownload(String strImageURL) throws MalformedURLException {
		m_imageURLs.put(strImageURL, new URL(strImageURL));
	}
	
	/**
	 * An AsyncTask can execute only once, so each call builds a new task; listeners hear nothing
	 * until a task started here ends.
	 */
	public void download() {
		m_task = new ImageDownloadAsyncTask();
		m_task.execute();
	}
	
	public boolean isCompleted() {
		return m_isCompleted;
	}
	
	public Bitmap getImageBitmapForUrl(String strImageURL) {
		return m_imageBitmaps.get(strImageURL);
	}
	
	/**
	 * A cancelled AsyncTask skips onPostExecute, so no listener is told and m_isCompleted stays
	 * false for that run.
	 */
	public void finish() {
		if (m_task != null) {
			m_task.cancel(true);
		}
		m_listeners.clear();
		m_imageBitmaps.clear();
	}
	
	private class ImageDownloadAsyncTask extends AsyncTask<Void, Void, Map<String, Bitmap>> {
		
		@Override
		protected Map<String, Bitmap> doInBackground(Void... params) {
			Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
			for (Map.Entry<String, URL> entry : m_imageURLs.entrySet()) {
				Bitmap b = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) entry.getValue().openConnection();
					try {
						connection.setConnectTimeout(TIMEOUT_MILLIS);
						connection.setReadTimeout(TIMEOUT_MILLIS);
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream is = connection.getInputStream();
							b = BitmapFactory.decodeStream(is);
							is.close();
						}
					}
					finally {
						connection.disconnect();
					}
				}
				catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception downloading image " + entry.getKey() + ": " + e.toString());
				}
				// A non-200 answer, an undecodable body or an exception all end the whole run with
				// null, which is reported as failure.
				if (b == null) {
					af_Log.d(CLASS_TAG, "failed to download image " + entry.getKey() + " for app " + m_nAdAppId);
					return null;
				}
				bitmaps.put(entry.getKey(), b);
			}
			return bitmaps;
		}
		
		@Override
		protected void onPostExecute(Map<String, Bitmap> bitmaps) {
			m_isCompleted = true;
			if (bitmaps != null) {
				m_imageBitmaps.putAll(bitmaps);
			}
			// Iterates over a copy, so a listener may call finish, which clears m_listeners,
			// without breaking the loop.
			for (AFImageRequestEvents listener : new ArrayList<AFImageRequestEvents>(m_listeners)) {
				if (bitmaps != null) {
					listener.onImageRequestSuccess(AFImageRequest.this);
				}
				else {
					listener.onImageRequestFailure(AFImageRequest.this);
				}
			}
		}
	}
}
