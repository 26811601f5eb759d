/*
 * Robolectric tests that launch MainActivity against the StandIn server and check the grid by what
 * is drawn. Cells are rendered into bitmaps with native graphics, and their pixels are compared
 * with known colours. launch() pumps the main looper until every visible cell hides its progress
 * bar, and every test starts from it. Clicks then check the started intents and the static state
 * kept in UILApplication and TestModuleWebservice.
 */
package ewa.blogfa.lovegrid.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import ewa.blogfa.lovegrid.MainActivity;
import ewa.blogfa.lovegrid.R;
import ewa.blogfa.lovegrid.StandIn;
import ewa.blogfa.lovegrid.UILApplication;
import ewa.blogfa.server.TestModuleWebservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageGridFragmentTest {
	private static final int ROSE = 0xFFFF00FF; // stubs/images/s/giving-a-rose-163.png
	private static final int ERROR = 0xFFF44336; // ic_error

	/**
	 * Runs once, before any test builds an activity, so list and image requests reach the server
	 * from the first launch.
	 */
	@BeforeClass
	public static void standIn() throws Exception {
		StandIn.start();
	}

	/** Launches the app and waits until the visible cells are done loading. */
	private static Activity launch() throws Exception {
		// setup() takes the activity through create, start, resume and visible, so the fragment's
		// grid gets laid out and has children.
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = activity.findViewById(R.id.grid);
		// Both conditions are needed, because loaded() returns true for a grid with no children
		// yet.
		idleUntil(() -> grid.getChildCount() > 0 && loaded(grid));
		return activity;
	}

	/** Whether every visible cell has hidden its progress bar. */
	private static boolean loaded(GridView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Only GONE counts as done; a progress bar that is INVISIBLE still counts as loading.
			if (grid.getChildAt(i).findViewById(R.id.progress).getVisibility() != View.GONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Idling delivers results posted to the main thread, and the sleep gives background loads
	 * time. After 300 rounds (about 15 s) it returns without failing and leaves the verdict to the
	 * caller's assertions.
	 */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static Bitmap draw(View view) {
		// The view must already be laid out, since createBitmap throws on a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The colour at the centre of a cell's image. */
	private static int color(GridView grid, int position) {
		// Only the image view is drawn, so neighbouring views don't affect the pixel; the view
		// must be wider and taller than 50 px or getPixel throws.
		return draw(grid.getChildAt(position).findViewById(R.id.image)).getPixel(50, 50);
	}

	@Test
	public void startShowsTheBuiltInGridLoadedFromTheImageHost() throws Exception {
		Activity activity = launch();
		GridView grid = activity.findViewById(R.id.grid);
		// Fresh preferences leave UILApplication.star false, and in that case the grid has 21
		// items.
		assertEquals(21, grid.getCount());
		assertEquals(ROSE, color(grid, 0));
		assertEquals(ERROR, color(grid, 2)); // love-emoticon-208: not on the host
		assertTrue(loaded(grid));
		// Both animations must be running, not just set as backgrounds.
		assertTrue(((AnimationDrawable) activity.findViewById(R.id.gifview).getBackground()).isRunning());
		assertTrue(((AnimationDrawable) activity.findViewById(R.id.gifview2).getBackground()).isRunning());
		assertEquals("Get star", ((Button) activity.findViewById(R.id.get_star)).getText().toString());

		// Saves the whole window as an image for viewing; nothing asserts on it.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void tapSharesALoadedImageAsPngAndAPlaceholderNothing() throws Exception {
		Activity activity = launch();
		GridView grid = activity.findViewById(R.id.grid);
		// Cell 2 shows the error image, so a tap on it must start nothing.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertNull(shadowOf(activity).getNextStartedActivity());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Tapping a loaded cell shares it through a chooser, as a file URI that points into the
		// public Downloads folder.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("ارسال با استفاده از:", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("file", stream.getScheme());
		File file = new File(stream.getPath());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				file.getParentFile());
		// Decoding the saved file shows that it holds the loaded image, not a placeholder.
		assertEquals(ROSE, BitmapFactory.decodeStream(new FileInputStream(file)).getPixel(10, 10));
	}

	@Test
	public void getStarSavesTheRatingOpensTheStoreAndUnlocksTheFullList() throws Exception {
		Activity activity = launch();
		// One click must set star, start the store's edit intent and finish the activity.
		activity.findViewById(R.id.get_star).performClick();
		assertTrue(UILApplication.star);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, store.getAction());
		assertEquals("bazaar://details?id=ewa.blogfa.lovegrid", store.getDataString());
		assertTrue(activity.isFinishing());

		// The list requested at application start is awaited before it is taken away.
		idleUntil(() -> TestModuleWebservice.images != null);
		// a start before the list has arrived shows an empty grid
		String[] full = TestModuleWebservice.images;
		TestModuleWebservice.images = null;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(0, ((GridView) activity.findViewById(R.id.grid)).getCount());
		// The list is put back right after that one launch, so the later launch sees the full
		// list.
		TestModuleWebservice.images = full;
		activity = launch();
		GridView grid = activity.findViewById(R.id.grid);
		// With star now true, the grid shows the loaded list, item for item.
		assertEquals(TestModuleWebservice.images.length, grid.getCount());
		assertEquals(TestModuleWebservice.images[0], grid.getAdapter().getItem(0));

		// where nothing handles the store's scheme, a browser opens its web address
		Intent web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://cafebazaar.ir/app/ewa.blogfa.lovegrid/?l=fa"));
		// Only the web address gets a handler, and checkActivities makes unresolved intents throw,
		// so the store intent fails and the fallback is taken.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.findViewById(R.id.get_star).performClick();
		// filterEquals compares action, data, type, class and categories, but not extras.
		assertTrue(web.filterEquals(shadowOf(activity).getNextStartedActivity()));
		assertTrue(activity.isFinishing());

		// the next start of the app reads the saved rating back
		UILApplication.star = false;
		// Running onCreate again on the same application re-reads the preference, so true here
		// proves the click saved it rather than only setting the static field.
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(UILApplication.star);
	}
}
