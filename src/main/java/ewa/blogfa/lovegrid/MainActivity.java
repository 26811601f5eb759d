/*
 * Hosts the image grid: only a fresh start adds an ImageGridFragment as the whole content, because
 * a restored activity gets its saved fragment back.
 */
package ewa.blogfa.lovegrid;

import android.app.Activity;
import android.os.Bundle;

import ewa.blogfa.lovegrid.fragment.ImageGridFragment;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, new ImageGridFragment()).commit();
		}
	}
}
