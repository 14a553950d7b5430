package com.jaltenix.pocket;

import com.jaltenix.be.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Shrinks its text size to fit the view. Horizontal fits the widest line to the width. Vertical
 * fits to an exact line count, or to the height when no count is set. The size never grows past
 * the one it started with.
 */
public class FontFitTextView extends SLVTextView {

	enum Orientation {
		Horizontal,
		Vertical
	};

	private Paint paint;
	Orientation orientation=Orientation.Horizontal;
	int maxLines=0;
	float maxTextSize=0;

	public FontFitTextView(Context context) {
		super(context);

		readAttributes(context,null,0);
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		readAttributes(context,attrs,0);
	}

	public FontFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		readAttributes(context,attrs,defStyleAttr);
	}

	private void readAttributes(Context context, AttributeSet attrs,int defStyleAttr)
	{
		TypedArray tarray=context.obtainStyledAttributes(attrs, R.styleable.FontFitTextView, defStyleAttr, 0);		

		// The orientation is 0 (horizontal) or 1 (vertical). The line count is read only for
		// vertical. Any other value keeps Horizontal.
		int orientationInt=tarray.getInt(R.styleable.FontFitTextView_fitOrientation,0);

		switch (orientationInt) {
		case 0:
			orientation=Orientation.Horizontal;
			break;
		case 1:
			orientation=Orientation.Vertical;
			maxLines=tarray.getInt(R.styleable.FontFitTextView_fitLines,0);
			break;
		}

		tarray.recycle();

		// The size set by XML or style becomes the upper bound for every later fit.
		maxTextSize=getTextSize();

		paint=new Paint();
		// A separate Paint, so measuring at trial sizes leaves the view's own paint untouched.
		paint.set(this.getPaint());
	}

	/**
	 * Resize the font so the specified text fits in the text box
	 * assuming the text box is the specified width.
	 */
	private void fitText(String text, int availableWidth,int availableHeight)
	{
		// Empty text or a non-positive width leaves the current size unchanged.
		if (text == null || text.equals("")) { return; }

		if (availableWidth <= 0) { return; }

		availableWidth -= getPaddingLeft() + getPaddingRight();
		availableHeight -= getPaddingTop() + getPaddingBottom();

		// Get the text view's paint object
		paint.set(this.getPaint());

		// Binary search bounds for the text size
		float high = 100;

		// Halving 98 until the gap is at most 0.5 takes 8 rounds (98 / 256 ≈ 0.38).
		float low = 2;

		switch (orientation) {
		case Horizontal:
			while ((high - low) > 0.5f)
			{
				float middle = (high + low) / 2.0f;

				paint.setTextSize(middle);

				float w=0;

				String [] lines=text.split("\n");

				for (String s: lines) {

					float lw=paint.measureText(s);

					if (lw>w)
						w=lw;
				}

				float textWidth = w;

				if (textWidth >= availableWidth)
				{
					high = middle; // Text is too wide, decrease text size               
				}
				else
				{
					low = middle; // Text fits, increase text size                
				}

				// Stops early, since any result above maxTextSize is capped anyway.
				if (low>maxTextSize)
					break;
			}
			break;

		case Vertical:
			while ((high - low) > 0.5f)
			{
				float middle = (high + low) / 2.0f;

				paint.setTextSize(middle);

				int lines=countLines(text, availableWidth);

				if (maxLines>0) {
					if (lines>maxLines)
						high=middle;
					else if (lines<maxLines)
						low=middle;
					else {
						// Exact line count reached, stop searching
						low=middle;
						high=low;
					}
				}
				else {

					Paint.FontMetricsInt itm=paint.getFontMetricsInt();

					// One line's height is leading + bottom - top in pixels.
					if ((lines*(itm.leading+itm.bottom-itm.top))>availableHeight)
						high = middle; // Text is too tall, decrease text size                		        	
					else
						low = middle; // Text fits, increase text size                		        	 
				}

				if (low>maxTextSize)
					break;
			}
			break;

		}

		// Use the largest size found that fits, capped at the original text size
		setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(0+(int)low, maxTextSize));
	}	

	static boolean isVisibleChar(char ch)
	{
		return (ch != ' ' && ch !='\n' && ch != '\r');
	}

	/**
	 * Counts wrapped lines at the paint's current size, breaking at the last space, newline or CR
	 * before the cut. A character wider than maxW takes a line of its own. Lines of zero or one
	 * character add nothing.
	 */
	int countLines(String s,int maxW)
	{
		int count=0;

		String [] lines=s.split("\\n");	

		for (String l: lines)
		{
			int start=0;
			int end=l.length();

			while (start<(end-1)) {
				int p=Math.max(1, paint.breakText(l,start, end, true, maxW, null));

				// word wrap, find backward the first non-visible char
				int sp=start+p;

				if (sp<l.length())
				{
					int i=sp;

					// If the walk back reaches start (one unbroken word), the hard break from
					// breakText is kept.
					while (i>start && isVisibleChar(l.charAt(i))) {
						i--;
					}

					if (i!=start) {
						p=i-start;
					}
				}

				start+=p;
				count++;
			}
		}
		return count;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the fitted axis takes the size from its spec. The other keeps the measurement from
		// super.
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);

		int ww=0;
		int hh=0;

		switch (orientation) {
		case Horizontal:		
			ww=View.MeasureSpec.getSize(widthMeasureSpec);
			hh=getMeasuredHeight();
			break;
		case Vertical:
			ww=getMeasuredWidth();
			hh=View.MeasureSpec.getSize(heightMeasureSpec);
			break;
		}
		// Get the size of the view, and adjust the textSize to match  
		fitText(getLocalizedText().toString(), ww,hh);

		setMeasuredDimension(ww, hh);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		boolean changed=false;

		switch (orientation) {
		case Horizontal:
			// Refits only when the fitted dimension changes.
			if (w != oldw) { changed=true; }
			break;
		case Vertical:
			if (h != oldh) { changed=true; }
			break;
		}
		
		if (changed) {
			fitText(getLocalizedText().toString(),w,h);
		}
	}


	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		// Before the first layout getWidth() is 0, so fitText returns without changing the size.
		fitText(text.toString(),getWidth(),getHeight());
	}

}
