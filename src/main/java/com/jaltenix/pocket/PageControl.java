/*
 * Draws a row of page-indicator dots and lets a tap on the left or right half of the control step
 * one page back or forward. setPageCount must run first: it puts one dot per page inside the child
 * with id linearLayout and clears the selection. setCurrentPage then moves the highlight, and
 * onTapInside changes the index, updates the dots and notifies the listener. Both dot images are
 * built once, cached in static fields and shared by every instance.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SoundEffectConstants;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaltenix.be.R;

import java.util.ArrayList;
import java.util.List;

public class PageControl extends SLVButton {
	public interface PageChangedListener {
		void onPageChanged(int pageIndex);
	}
	
	/**
	 * Empty override, so a change of enabled state applies no alpha change here.
	 */
	@Override
	protected void applyEnabledAlpha(boolean enabled) {
	}
	
	/**
	 * One ImageView per page in display order; null until setPageCount runs.
	 */
	List<ImageView> pageViews = null;
	/**
	 * Index of the highlighted dot, or -1 when none is selected.
	 */
	int currentPage = -1;

	static Drawable selectedDrawable;
	static Drawable unselectedDrawable;
	
	PageChangedListener pageChangedListener;
	
	public PageControl(Context context) {
		super(context);
		createSelectedDrawable(context);
		createUnselectedDrawable(context);
	}

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		createSelectedDrawable(context);
		createUnselectedDrawable(context);
	}

	public PageControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		createSelectedDrawable(context);
		createUnselectedDrawable(context);
	}
	

	public PageControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		createSelectedDrawable(context);
		createUnselectedDrawable(context);
	}

	/**
	 * Once the image is built, later calls return the cached one and ignore the context, which may
	 * then be null. The bitmap is 6dp wide, truncated to whole pixels, and the canvas is scaled by
	 * density so the circle can be drawn in dp units: at density 2 the bitmap is 12 px and the
	 * radius-3 circle fills it, centred at pixel 6.
	 */
	static Drawable createSelectedDrawable(Context context) {
		if (selectedDrawable != null)
			return selectedDrawable;

		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int circleDiameter = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
		
		Bitmap bitmap = Bitmap.createBitmap(circleDiameter, circleDiameter, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		
		canvas.scale(metrics.density, metrics.density);
		
	    Paint paint = new Paint();
	    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
	    paint.setColor(Color.parseColor("#FFCE01"));
	    paint.setStyle(Style.FILL);
	    canvas.drawCircle(3, 3, 3, paint);
		
		selectedDrawable = new BitmapDrawable(context.getResources(), bitmap);
		
		return selectedDrawable;
	}
	
	/**
	 * Built the same way as the selected image but in the unselected colour; the first caller's
	 * context supplies the resources for all later instances.
	 */
	static Drawable createUnselectedDrawable(Context context) {
		if (unselectedDrawable != null)
			return unselectedDrawable;

		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int circleDiameter = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
		
		Bitmap bitmap = Bitmap.createBitmap(circleDiameter, circleDiameter, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		
		canvas.scale(metrics.density, metrics.density);
		
		Paint paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.parseColor("#FFFFFF"));
		paint.setStyle(Style.FILL);
		canvas.drawCircle(3, 3, 3, paint);
		
		unselectedDrawable = new BitmapDrawable(context.getResources(), bitmap);
		
		return unselectedDrawable;
	}
	
	public void setCurrentPage(int pageIndex) {
		// Indexes past the last dot are ignored, while -1 passes this check and clears the
		// highlight without selecting another. Calling this before setPageCount throws, because
		// pageViews is still null.
		if (pageViews.size() <= pageIndex)
			return;
		
		if (currentPage != -1) {
			ImageView dot = pageViews.get(currentPage);
			// A null context works here only because every constructor has already cached both
			// images.
			dot.setImageDrawable(createUnselectedDrawable(null));
		}

		currentPage = pageIndex;
		if (currentPage != -1) {
			ImageView dot = pageViews.get(currentPage);
			dot.setImageDrawable(createSelectedDrawable(null));
		}
	}

	/**
	 * Rebuilds the dots from scratch and drops the old ones once a set exists, so no page is
	 * selected until setCurrentPage. The first dot has no left margin and each later dot gets a
	 * 10dp gap.
	 */
	public void setPageCount(Context context, int pageCount) {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);

		if (pageViews != null) {
			linearLayout.removeAllViews();
		}
		
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Example: at density 2 the 10dp gap becomes 20 px, so with three pages the second and
		// third dots each get a 20 px left margin.
		int pageSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

		pageViews = new ArrayList<ImageView>();
		// Reset so that setCurrentPage does not try to unhighlight an index from the discarded
		// list.
		currentPage = -1;
		for (int i = 0; i < pageCount; i++) {
			ImageView circle = new ImageView(context);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (i > 0) {
				layoutParams.leftMargin = pageSpacing;
			} else {
				layoutParams.leftMargin = 0;
			}
			circle.setLayoutParams(layoutParams);
			
			circle.setImageDrawable(createUnselectedDrawable(context));
			linearLayout.addView(circle);
			pageViews.add(circle);
		}
	}
	
	@Override
	protected boolean onTapInside(int x, int y) {
		if (!isEnabled())
			return false;
		
		if (currentPage < 0)
			return false;
		
		int nowPage = currentPage;
		
		// Example: on a control 300 px wide, a tap at x = 120 falls in the left half, so page 2
		// becomes page 1; at either end the tap is refused and returns false.
		if (x < getWidth() / 2) {
			if (nowPage == 0)
				return false;
			
			nowPage--;
		} else {
			if (nowPage == pageViews.size() - 1)
				return false;
			
			nowPage++;
		}
		
		setCurrentPage(nowPage);
		// The tap counts as handled, and the click sound plays, only when a listener is set; the
		// page and the dots change either way.
		boolean hasTapped = false;
		if (pageChangedListener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			pageChangedListener.onPageChanged(currentPage);
			hasTapped = true;
		}
		
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
		
		return hasTapped;
	}

	public void setOnPageChangedListener(PageChangedListener pageChangedListener) {
		this.pageChangedListener = pageChangedListener;
	}
}
