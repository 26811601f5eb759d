package ewa.blogfa.server;

import android.util.Log;

import ewa.blogfa.lovegrid.UILApplication;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class TestModuleWebservice {
	static String image_url;
	public static String[] empty = null;

	/**
	 * Fetches a JSON array of objects and collects each "url" value into the static field empty.
	 */
	public static void test1() {
		ModuleWebservice module = new ModuleWebservice();
		ModuleWebservice.Listener listener = new ModuleWebservice.Listener() {

			@SuppressWarnings("null")
			@Override
			public void onDataReceive(final String data) {
				Log.i("LOG", "Webservice Data: " + data);
				ArrayList<String> ar= new ArrayList<String>();
				if (data != null) {

					try {
						JSONArray tasks = new JSONArray(data);
						for (int i = 0; i < tasks.length(); i++) {
							image_url = tasks.getJSONObject(i).getString("url");
							ar.add(image_url);
							
						}
						
					}catch (final JSONException e) {
						e.printStackTrace();
					}
				
				
			}
				// This runs even when data is null or parsing throws. It then holds an empty
				// array, or the URLs read before the bad element.
				empty=ar.toArray(new String[ar.size()]);
				
			}

			@Override
			public void onFail(int failCode) {
				// Codes other than -1, -2 and -3 are not logged.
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
