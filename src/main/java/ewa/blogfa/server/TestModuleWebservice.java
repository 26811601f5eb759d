/*
 * Fetches a JSON array of image entries from a web service and publishes their "url" strings in
 * the static field images, which the grid reads when the star flag is set. loadImages sets up a
 * cached ModuleWebservice request with no arguments, and results arrive through onDataReceive or
 * onFail.
 */
package ewa.blogfa.server;

import android.util.Log;

import ewa.blogfa.lovegrid.UILApplication;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class TestModuleWebservice {
	/**
	 * Stays null until the first onDataReceive, which always replaces it with a new array. That
	 * array is empty when data is null or parsing fails at the first entry.
	 */
	public static String[] images = null;

	/**
	 * Fetches a JSON array of objects and collects each "url" value into the static field images.
	 */
	public static void loadImages() {
		ModuleWebservice module = new ModuleWebservice();
		ModuleWebservice.Listener listener = new ModuleWebservice.Listener() {

			@SuppressWarnings("null")
			@Override
			public void onDataReceive(final String data) {
				Log.i("LOG", "Webservice Data: " + data);
				ArrayList<String> urls= new ArrayList<String>();
				if (data != null) {

					try {
						JSONArray entries = new JSONArray(data);
						for (int i = 0; i < entries.length(); i++) {
							// On a JSONException the URLs gathered so far are kept: if the third
							// entry lacks "url", images holds the first two.
							urls.add(entries.getJSONObject(i).getString("url"));
							
						}
						
					}catch (final JSONException e) {
						e.printStackTrace();
					}
				
				
			}
				images=urls.toArray(new String[urls.size()]);
				
			}

			@Override
			public void onFail(int failCode) {
				// Codes other than -1, -2 and -3 log nothing, and images keeps its previous value
				// on any failure.
				switch (failCode) {
				case -1:
					Log.i("LOG", "PROTOCOL Exception");
					break;
				case -2:
					Log.i("LOG", "IO Exception");
					break;
				case -3:
					Log.i("LOG", "UNKNOWN Exception");
					break;
				}

			}

		};

		ArrayList<NameValuePair> arg = new ArrayList<NameValuePair>();

		module.url("http://images-service.example/list.php")

		.inputArguments(arg)

		.listener(listener)

		.cacheDir(UILApplication.DIR_CACHE).enableCache(true)

		.cacheExpireTime(30 * 24 * 60 * 60)

		.connectionTimeout(3000).socketTimeout(5000)

		.read();

	}
}
