/*
 * Builds a grid that loads image URLs into cells, shows download progress in each cell, and shares
 * the image of a tapped cell. onCreate fixes the display options first. onCreateView then picks
 * the URL source by UILApplication.star, starts two frame animations, wires the button, and
 * attaches the adapter that reads imageUrls. A tap takes the bitmap out of the cell's ImageView,
 * writes it as a PNG to the public Downloads folder, and passes that file Uri to a send chooser.
 * The adapter and its load callbacks share the fields imageUrls, options and holder.
 */
package ewa.blogfa.lovegrid.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import ewa.blogfa.lovegrid.R;
import ewa.blogfa.lovegrid.UILApplication;
import ewa.blogfa.server.TestModuleWebservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows a grid of images and shares the tapped one. The URL list comes from
 * TestModuleWebservice.images when UILApplication.star is set, otherwise from the short built-in
 * list below.
 */
public class ImageGridFragment extends AbsListViewBaseFragment {

	public static final int INDEX = 1;
	/**
	 * The adapter reads this on every call. It holds either the web service's array reference or
	 * the fallback list, and in the first case it is null until that array has been filled.
	 */
	String[] imageUrls;

	DisplayImageOptions options;
	/**
	 * Each bind in getView sets this to the cell being bound, so after a call it only describes
	 * the most recent cell.
	 */
	ViewHolder holder;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every cell uses these options: stub images for loading, empty URI and failure, caching
		// in memory and on disk, and RGB_565 bitmaps, which take two bytes per pixel instead of
		// four.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fr_image_grid, container,
				false);
		listView = ((GridView) rootView.findViewById(R.id.grid));
		if (UILApplication.star) {
			// The array reference is read once here. A later reassignment of images in the web
			// service class does not reach this fragment until the view is created again.
			imageUrls = TestModuleWebservice.images;
		}else{
			imageUrls = new String[] {"http://img.mogicons.com/s/giving-a-rose-163.png",
					"http://img.mogicons.com/s/heart-giving-162.png",
					"http://img.mogicons.com/s/love-emoticon-208.png",
					"http://img.mogicons.com/s/red-roses-254.png",
					"http://img.mogicons.com/s/women-in-love-217.png",
					"http://img.mogicons.com/s/i-love-you-229.png",
					"http://img.mogicons.com/s/baby-165.png",
					"http://img.mogicons.com/s/red-rose-119.png",
					"http://img.mogicons.com/s/love-coffee-cup-233.png",
					"http://img.mogicons.com/s/kissing-emoticons-205.png",
					"http://img.mogicons.com/s/kisses-248.png",
					"http://img.mogicons.com/s/red-roses-65.png",
					"http://img.mogicons.com/s/lovely-emoticons-239.png",
					"http://img.mogicons.com/s/sweet-kiss-216.png",
					"http://img.mogicons.com/s/flowers-for-you-215.png",
					"http://img.mogicons.com/s/miss-you-118.png",
					"http://img.mogicons.com/s/heart-eyes-195.png",
					"http://img.mogicons.com/s/happy-couple-190.png",
					"http://img.mogicons.com/s/heart-bulb-252.png",
					"http://img.mogicons.com/s/happy-brain-waving-331.png",
					"http://img.mogicons.com/s/giving-a-balloon-212.png",
				};
		}
		

		final ImageView gif = (ImageView) rootView.findViewById(R.id.gifview);
		gif.setBackgroundResource(R.drawable.anim);
		// Posting runs the start after the view is attached, because an AnimationDrawable started
		// before attachment may not animate.
		gif.post(new Runnable() {
			public void run() {
				// Get the background, which has been compiled to an
				// AnimationDrawable object.
				final AnimationDrawable frameAnimation = (AnimationDrawable) gif
						.getBackground();
				// Start the animation.
				frameAnimation.start();
			}
		});
		
		
		// The second view gets the same drawable resource and the same deferred start.
		final ImageView gif2 = (ImageView) rootView.findViewById(R.id.gifview2);
		gif2.setBackgroundResource(R.drawable.anim);
		gif2.post(new Runnable() {
			public void run() {
				// Get the background, which has been compiled to an
				// AnimationDrawable object.
				final AnimationDrawable frameAnimation = (AnimationDrawable) gif2
						.getBackground();
				// Start the animation.
				frameAnimation.start();
			}
		});

		Button get_star = (Button) rootView.findViewById(R.id.get_star);
		get_star.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The flag is set in memory and stored through edit_star under the key "rate?".
				// Commit writes it synchronously, before the activity is finished below.
				UILApplication.star = true;
				UILApplication.edit_star.putBoolean("rate?", true);
				UILApplication.edit_star.commit();
				final String url = "bazaar://details?id=ewa.blogfa.lovegrid";
				final Intent next = new Intent(Intent.ACTION_EDIT);
				// If no installed app handles the custom scheme, startActivity throws and the web
				// address is viewed instead, since a browser has no edit action.
				try {
					next.setData(Uri.parse(url));
					startActivity(next);
				} catch (Exception e) {
					next.setAction(Intent.ACTION_VIEW);
					next.setData(Uri
							.parse("http://cafebazaar.ir/app/ewa.blogfa.lovegrid/?l=fa"));
					startActivity(next);
				}
				// The host activity is closed once a page start has been attempted.
				getActivity().finish();
			}
		});

		// getCount reads imageUrls lazily, so the array chosen above decides how many cells
		// appear.
		listView.setAdapter(new ImageAdapter());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// The image is taken from what the cell shows now rather than being reloaded from
				// imageUrls[position].
				ImageView imageView = (ImageView) view.findViewById(R.id.image);
				final Uri bmpUri = getLocalBitmapUri(imageView);
				// Null means the drawable was not a bitmap or the write failed, so no chooser
				// opens.
				if (bmpUri != null) {
					final Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
					shareIntent.setType("image/*");
					startActivity(Intent.createChooser(shareIntent,
							"ارسال با استفاده از:"));
				}
			}
		});

		return rootView;
	}

	/**
	 * Returns a file Uri for a PNG copy of the view's bitmap. It returns null when the drawable is
	 * not a BitmapDrawable or the write throws IOException. The millisecond timestamp in the name
	 * keeps the files of separate taps distinct.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.FROYO)
	protected Uri getLocalBitmapUri(ImageView imageView) {
		Uri bmpUri = null;
		final Bitmap bmp;
		if (imageView.getDrawable() instanceof BitmapDrawable) {
			bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		} else {
			return null;
		}
		File file;
		try {
			file = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS), "share_image_"
					+ System.currentTimeMillis() + ".png");
			// The mkdirs result is ignored, so a folder that still does not exist surfaces as an
			// IOException from the stream.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so compress ignores the quality value 90.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
			bmpUri = Uri.fromFile(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmpUri;

	}

	/**
	 * Maps position n to imageUrls[n] and uses n as the id. Views are recycled, with a ViewHolder
	 * stored as each view's tag.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater
				.from(getActivity());

		ImageAdapter() {
		}

		@Override
		public int getCount() {
			// The full list is null until the web service first answers.
			return imageUrls == null ? 0 : imageUrls.length;
		}

		@Override
		public Object getItem(int position) {
			return imageUrls[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// A new cell is inflated and its child views are looked up only once. Recycled
				// cells reuse the holder kept in their tag.
				view = inflater.inflate(R.layout.item_grid_image, parent, false);
				holder = new ViewHolder();
				assert view != null;
				holder.imageView = (ImageView) view.findViewById(R.id.image);
				holder.progressBar = (ProgressBar) view
						.findViewById(R.id.progress);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// The listeners must update this cell, not whichever cell was bound last
			final ViewHolder currentHolder = holder;
			ImageLoader.getInstance().displayImage(imageUrls[position],
					currentHolder.imageView, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// The bar is reset to 0 and shown when loading starts, and hidden on
							// failure or completion.
							currentHolder.progressBar.setProgress(0);
							currentHolder.progressBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							currentHolder.progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							currentHolder.progressBar.setVisibility(View.GONE);
						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri,
								View view, int current, int total) {
							// The float multiply comes first so integer division does not truncate
							// to 0. For example, 30 of 120 bytes gives round(100*30/120) = 25.
							currentHolder.progressBar.setProgress(Math.round(100.0f
									* current / total));
						}
					});

			return view;
		}
	}

	static class ViewHolder {
		ImageView imageView;
		ProgressBar progressBar;
	}
}
