/*
 * A RelativeLayout that shows a slideshow of eight background drawables by fading its front child
 * image out over the back one. setupViews waits for the first global layout, looks up the two
 * child ImageViews by id and starts the slideshow. startSlideshow posts a delayed step that calls
 * crossFade, and the end of each fade swaps the front and back roles and posts the next
 * startSlideshow. Drawables are cached by resource id, and the cache is emptied whenever heap use
 * is high.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jaltenix.be.R;

import java.util.HashMap;
import java.util.Map;

public class AnimatedImageView extends RelativeLayout {

	/**
	 * Created on the first crossFade call and keyed by drawable resource id, so each background is
	 * loaded once until a low-memory clear.
	 */
	Map<Integer,Drawable> drawableCache=null;

	public AnimatedImageView(Context context) {
		super(context);
		setupViews();
	}

	public AnimatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	public AnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupViews();
	}

	public AnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setupViews();
	}

    // True when more than a quarter of the maximum heap is in use
    private boolean isMemoryLow()
    {
        final Runtime runtime = Runtime.getRuntime();
        // Integer division truncates to whole MB; for example 300 MB used of a 1024 MB max gives
        // 300 > 256, which counts as low.
        final long usedMemInMB=(runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        final long maxHeapSizeInMB=runtime.maxMemory() / 1048576L;

        if (usedMemInMB > (long)(maxHeapSizeInMB*0.25))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

	ImageView frontImageView=null;
	ImageView backImageView=null;
	/**
	 * Index of the next background to show. It starts at 1, so the first fade brings in the second
	 * entry, and it wraps back to 0 after the last.
	 */
	int currentIndex=1;

	void startSlideshow()
	{
		final int [] backgrounds={R.drawable.bg_1,R.drawable.bg_2,R.drawable.bg_3,R.drawable.bg_4,R.drawable.bg_5,R.drawable.bg_6,R.drawable.bg_7,R.drawable.bg_8};
		
		// Each step waits 5000 ms and then fades for 1000 ms, and the next step is scheduled only
		// when the fade ends, so one image change takes about six seconds.
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				crossFade(1000, backgrounds[currentIndex++],new Runnable() {
					
					@Override
					public void run() {
						startSlideshow();						
					}
				});		
				
				// The post-increment has already moved past the used entry, so after showing index
				// 7 the index is 8, which is greater than 7 and resets to 0.
				if (currentIndex > (backgrounds.length-1))
				currentIndex=0;
			}
		}, 5000);
	}

	void crossFade(int duration,int resId,final Runnable onFinished) {
		if (drawableCache==null)
			drawableCache=new HashMap<Integer, Drawable>();
		
		// Clearing before the lookup below forces a reload from resources, so only the drawable
		// about to be shown stays referenced.
		if (isMemoryLow()) {
			drawableCache.clear();
		}
		
		// Set the second ImageView's content
		Drawable drawable=drawableCache.get(resId);
		
		if (drawable==null) {
			drawable=ContextCompat.getDrawable(getContext(),resId);
			drawableCache.put(resId, drawable);
		}	
		
		// The new image goes on the back view while the fully opaque front view still covers it,
		// so it appears only as the front fades.
		backImageView.setImageDrawable(drawable);

		// Prepare the Animation
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(duration);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// After the Animation has finished, swap the views and clear the one now behind
				ImageView temp=frontImageView;
				frontImageView=backImageView;
				backImageView=temp;
				
				frontImageView.bringToFront();

				// Dropping the drawable lets the old image be released; the alpha property is set
				// to fully opaque before this view becomes the front again.
				backImageView.setImageDrawable(null);
				backImageView.setAlpha(1.0f);
				
				if (onFinished!=null) {
					// Posting runs the next step after this listener returns, not from inside the
					// animation callback.
					post(onFinished);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		frontImageView.startAnimation(animation);
	}
	
	void setupViews()
	{
		// Child views cannot be found until layout has happened, so the lookup waits for the first
		// global layout.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				frontImageView=(ImageView) findViewById(R.id.imageView1);
				backImageView=(ImageView) findViewById(R.id.imageView2);
				
				startSlideshow();
				
				// Removing the listener keeps later layouts from starting another slideshow chain
				// in parallel.
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
		});
	}

}
