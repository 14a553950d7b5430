/*
 * Shows a list of remote images in a ViewPager, with a row of thumbnail buttons beneath it that
 * marks and selects the current page. The DiaporamaModel downloads each image once on a background
 * thread, caches it by URL index and hands it back on the UI thread. Pager pages and thumbnails
 * both ask the model for the same indexes, so their requests for one index share one download.
 * onCreateView reads the model's name and selected index, so setModel must be called before the
 * view is created. A page change updates which thumbnail shows its marker, and a thumbnail click
 * moves the pager.
 */
package com.jaltenix.pocket;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiaporamaScreen extends BaseFragment {
	
	ViewPager pager;
	
	/**
	 * Holds the image URLs, the index to open on and the drawables downloaded so far, keyed by
	 * position in urls.
	 */
	public static class DiaporamaModel {
		Map<Integer, Drawable> drawables; // loaded asynchronously from the urls
		/**
		 * A key here means a download for that index is in flight, and its list holds every
		 * callback waiting for it; the map is null whenever nothing is pending.
		 */
		Map<Integer, List<Runnable>> pendingCallbacks;
		List<URL> urls;
		String name;
		int selectedIndex;
		
		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}
		
		public DiaporamaModel(List<URL> urls, int selectedIndex, String name) {
			setName(name);
			setUrls(urls);
			setSelectedIndex(selectedIndex);
		}
		
		public String getName() {
			return name;
		}

		/**
		 * Calls the callback at once if the drawable is cached; otherwise the callback is queued,
		 * and only the first request for an index starts a download thread. Example: the pager
		 * asks for index 2, then the thumbnail asks for index 2 before it arrives, so the second
		 * call only appends to the list and both callbacks run after the one download.
		 */
		public void loadImage(final int index, final Activity activity, Runnable callback) {
			
			// A failed download stores null, so a failed index counts as not loaded and a later
			// call tries again.
			if (drawables != null && drawables.get(index) != null) {
				if (callback != null) {
					callback.run();
				}
				
				return;
			}
			
			if (pendingCallbacks == null) {
				pendingCallbacks = new HashMap<Integer, List<Runnable>>();
			}
			
			if (pendingCallbacks.get(index) != null) {
				pendingCallbacks.get(index).add(callback);
				return;
			}

			pendingCallbacks.put(index, new ArrayList<Runnable>());
			pendingCallbacks.get(index).add(callback);
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {

					BitmapDrawable result = null;
					InputStream input = null;
					try {
						// The network read and bitmap decode run off the UI thread; any
						// IOException leaves result null, which is what the callbacks will find in
						// drawables.
						input = new BufferedInputStream(urls.get(index).openStream());
						result = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeStream(input));
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
						result = null;
					}

					// The maps are shared with the UI thread and the other downloads, so they are
					// only touched on the UI thread.
					final BitmapDrawable image = result;
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (drawables == null) {
								drawables = new HashMap<Integer, Drawable>();
							}

							drawables.put(index, image);

							// The drawable is stored before the callbacks run, so each callback
							// can read it through getDrawables().
							for (Runnable callback : pendingCallbacks.get(index)) {
								activity.runOnUiThread(callback);
							}

							// Removing the key lets a later request for this index start a new
							// download; the map is nulled when empty to match its lazy creation
							// above.
							pendingCallbacks.remove(index);

							if (pendingCallbacks.size() == 0) {
								pendingCallbacks = null;
							}
						}
					});
					
					return;
				}
			}).start();

		}

		public void setName(String name) {
			this.name = name;
		}

		public void setUrls(List<URL> urls) {
			this.urls = urls;
		}
		

		public List<URL> getUrls() {
			return urls;
		}
		
		public Map<Integer, Drawable> getDrawables() {
			return drawables;
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}
		
	}
	
	DiaporamaModel model;
	/**
	 * Buttons are added in URL order, so a button's position in this list equals its page index.
	 */
	List<ImageButton> thumbnailButtons;
	
	public void setPager(ViewPager pager) {
		this.pager = pager;
	}
	
	/**
	 * Builds one 50×60 dp thumbnail per URL with 10 dp gaps, and gives the first one a left margin
	 * that centres the row when it fits. Example at density 2 on a 1080 px screen with 5 URLs:
	 * width 100 px and margin 20 px, so the row is 5·100 + 4·20 = 580 px and the first left margin
	 * is (1080 − 580) / 2 = 250. A row wider than the screen gets no offset.
	 */
	void populateThumbnails(LinearLayout thumbnailsLayout, LayoutInflater inflater) {
		
		this.thumbnailButtons = new ArrayList<ImageButton>();
		final Activity activity = getActivity();
		
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
		
		final int total = model.getUrls().size();
		for (int i = 0; i < total; i++) {
			
			final ImageButton button = (ImageButton) inflater.inflate(R.layout.image_button, null);
			LinearLayout.LayoutParams params = 
					new LinearLayout.LayoutParams(
							(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, metrics),
							(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics));
			if (i > 0) {
				params.leftMargin = margin;
			}
			else {
				int thumbnailsWidth = total * params.width + ((total - 1) * margin);
				if (thumbnailsWidth < metrics.widthPixels) {
					params.leftMargin = (metrics.widthPixels - thumbnailsWidth) / 2;
				}
			}
			button.setLayoutParams(params);
			thumbnailsLayout.addView(button);
			thumbnailButtons.add(button);
			
			// Only the thumbnail at the model's starting index shows its marker at first.
			button.getSelectedView().setVisibility((i == model.getSelectedIndex()) ? View.VISIBLE : View.INVISIBLE);
			
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectThumbnail(button);
				}
			});
			
			final int index = i;
			// The thumbnail stays empty until the shared download for this index finishes; a
			// failed download leaves it with a null drawable.
			model.loadImage(index, activity, new Runnable() {
				
				@Override
				public void run() {
					button.getImageView().setImageDrawable(model.getDrawables().get(index));
				}
			});
		}
		
	}
	
	void selectThumbnail(ImageButton button) {
		// indexOf works as the page index because thumbnailButtons is filled in URL order.
		pager.setCurrentItem(thumbnailButtons.indexOf(button));
	}
	
	public void setModel(DiaporamaModel model) {
		this.model = model;
	}
	
	/**
	 * Creates one full-size ImageView per URL and returns the view itself as the page key, so
	 * isViewFromObject compares by identity.
	 */
	class DiaporamaPagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v == o;
		}

		@Override
		public int getCount() {
			return model.getUrls().size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup pager, final int position) {
			
			final ImageView imageView = new ImageView(pager.getContext());
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			pager.addView(imageView);
			// The callback may run long after the page was created. It sets whatever drawable is
			// cached, which is null after a failed download, and then fitImage returns early.
			model.loadImage(position, DiaporamaScreen.this.getActivity(), new Runnable() {
				
				@Override
				public void run() {
					BitmapDrawable drawable = (BitmapDrawable) model.getDrawables().get(position);
					imageView.setImageDrawable(drawable);
					fitImage(imageView);
				}
			});
			return imageView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}
		
		/**
		 * Treats the bitmap's intrinsic size as dp and converts it to pixels. If the result fits
		 * within the screen minus a 135 dp bottom band, the bitmap is drawn at density scale and
		 * centred in that area; otherwise CENTER_CROP is used. Example: density 2 on 1080×1920
		 * gives a 270 px band; a 400×300 bitmap becomes 800×600, which fits (800 < 1080 and 600 <
		 * 1650), so the translation is (140, 525).
		 */
		void fitImage(ImageView imageView) {
			
			DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
			
			BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
			if (drawable == null) {
				return;
			}
			int bitmapWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, drawable.getIntrinsicWidth(), metrics);
			int bitmapHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, drawable.getIntrinsicHeight(), metrics);
			int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135, metrics);
			if(bitmapWidth < metrics.widthPixels && bitmapHeight < metrics.heightPixels - bottomMargin) {
				// ImageView only applies setImageMatrix when the scale type is MATRIX.
				imageView.setScaleType(ImageView.ScaleType.MATRIX);   //required
				Matrix matrix = new Matrix();
				matrix.setScale(metrics.density, metrics.density);
				matrix.postTranslate(((float) metrics.widthPixels - bitmapWidth)/2f, ((float) metrics.heightPixels - bottomMargin - bitmapHeight) / 2f);
				imageView.setImageMatrix(matrix);
			} else {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.image_screen;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads model immediately, so a missing model fails here.
		AccountManager.getInstance().sendScreen("Diaporama : " + model.getName());
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setPager((ViewPager) view.findViewById(R.id.viewPager));
		pager.setAdapter(new DiaporamaPagerAdapter());
		// Thumbnail markers are set from the model's selectedIndex, which matches the page chosen
		// here; page changes later do not write back to the model.
		pager.setCurrentItem(model.getSelectedIndex());
		populateThumbnails((LinearLayout) view.findViewById(R.id.thumbnailsLinearLayout), inflater);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Shows the marker only on the thumbnail whose list position equals the newly
				// selected page.
				for(ImageButton thumbnailButton : thumbnailButtons) {
					thumbnailButton.getSelectedView().setVisibility((thumbnailButtons.indexOf(thumbnailButton) == position) ? View.VISIBLE : View.INVISIBLE);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		return view;
	}
}
