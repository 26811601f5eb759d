/*
 * Runs once per process, before any activity, so the static fields it fills are ready for every
 * screen. The cache path and image loader are set before the list request is started.
 */
package ewa.blogfa.lovegrid;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ewa.blogfa.server.TestModuleWebservice;

/**
 * Reads the "rate?" preference into star, keeps its editor for the get_star button, sets up the
 * image loader and asks the web service for the full list.
 */
public class UILApplication extends Application {
	public static boolean star;
	public static SharedPreferences.Editor edit_star;
	public static String DIR_CACHE;

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key reads as false; get_star later writes true through edit_star.
		star = preferences.getBoolean("rate?", false);
		edit_star = preferences.edit();
		DIR_CACHE = getCacheDir().getAbsolutePath();
		// The shared loader must be initialised before the first grid asks it for an image, so
		// this comes ahead of any activity.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		TestModuleWebservice.loadImages();
	}
}
