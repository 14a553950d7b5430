/*
 * Shows a product record's images as a swipeable pager with a row of thumbnails below it, and
 * reports taps to an ImageSelectionListener. When the root child is inflated, addView captures the
 * pager and the four buttons and wires each button to its fire method. setRecord must run after
 * that: it installs a pager adapter that reads the record's image URLs, rebuilds the thumbnail
 * row, and registers a page listener that keeps selectedIndex and the thumbnail highlight in step
 * with the pager. Thumbnail taps move the pager and pager swipes move the highlight, so both
 * follow the same index.
 */
package com.jaltenix.pocket;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jaltenix.be.R;

import java.util.ArrayList;
import java.util.List;

public class RecordListImageItemLayout extends RelativeLayout
{
    /**
     * The record whose images are shown. The adapter and the thumbnails read it, so it must be
     * assigned before the adapter exists; setRecord does this first.
     */
    ProductLoader.ProductRecord record;
    /**
     * The page to open and highlight. It starts at 0 and is changed only from onPageSelected, so a
     * later setRecord opens the new record at the last page the user reached.
     */
    int selectedIndex;
    ViewPager viewPager;

    SLVButton previousButton;
    SLVButton nextButton;
    SLVButton shareButton;
    SLVButton pdfButton;

    /**
     * Receives the taps. While it is null, every fire method does nothing.
     */
    ImageSelectionListener listener;
    /**
     * Thumbnails in image order, so a button's list index equals its pager position; each
     * createThumbnails call replaces the list.
     */
    List<ImageButton> thumbnailButtons;

    void firePreviousClicked()
    {
        if (listener != null)
            listener.onPreviousClicked(this);
    }

    void fireNextClicked()
    {
        if (listener != null)
            listener.onNextClicked(this);
    }

    void fireShareClicked()
    {
        if (listener != null)
            listener.onShareClicked(this);
    }

    void firePdfClicked()
    {
        if (listener != null)
            listener.onPdfClicked(this);
    }

    /**
     * Builds one 50 by 60 dp thumbnail for each image URL, spaced 10 dp apart, and starts loading
     * each thumbnail's image.
     */
    void createThumbnails(LinearLayout layout, LayoutInflater inflater)
    {
        thumbnailButtons = new ArrayList<>();

        final android.app.Activity activity = NavigationController.getInstance();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Dip values are converted to pixels with the screen density, so layoutParams.width below
        // is already in pixels.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);
        int count = record.getImageUrls().size();

        for (int index = 0; index < count; index++)
        {
            final ImageButton button = (ImageButton) inflater.inflate(R.layout.image_button, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, metrics),
                    (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, metrics)
            );

            if (index > 0)
                layoutParams.leftMargin = margin;
            else
            {
                // Center the thumbnail row when it is narrower than the screen
                int width = layoutParams.width * count + (count - 1) * margin;
                // Example at density 2 with three images: each button is 100 px wide, the margin
                // is 20 px, and the row is 3*100 + 2*20 = 340 px. On a 720 px screen the first
                // button gets a left margin of (720 - 340) / 2 = 190. A row as wide as the screen
                // or wider starts at the left edge with no margin.
                if (width < metrics.widthPixels)
                    layoutParams.leftMargin = (metrics.widthPixels - width) / 2;
            }

            button.setLayoutParams(layoutParams);
            layout.addView(button);

            thumbnailButtons.add(button);

            // The first highlight comes from selectedIndex, because the page listener is not yet
            // registered when setRecord moves the pager.
            button.getSelectedView().setVisibility(index == selectedIndex ? View.VISIBLE : View.INVISIBLE);
            button.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showThumbnailPage(button);
                }
            });

            // index changes on every pass and cannot be captured by the anonymous class, so this
            // pass's value is copied into a final local.
            final int imageIndex = index;
            // The callback reads record.getImages() at imageIndex, so it relies on loadImage
            // having stored that image before it runs the callback.
            record.loadImage(index, activity, new Runnable()
            {
                @Override
                public void run()
                {
                    button.getImageView().setImageDrawable(record.getImages().get(imageIndex));
                }
            });
        }
    }

    /**
     * Every addView overload of ViewGroup ends up here, including the one the inflater uses for
     * XML children, so the references are captured as soon as the root child is attached. Only the
     * child with id root is handled; the pager and the buttons are found among its descendants.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);

        switch(child.getId())
        {
            case R.id.root:
                RelativeLayout root = (RelativeLayout)child;
                setViewPager((ViewPager)root.findViewById(R.id.viewPager));
                setPreviousButton((SLVButton)root.findViewById(R.id.previousButton));
                setNextButton((SLVButton)root.findViewById(R.id.nextButton));
                setShareButton((SLVButton)root.findViewById(R.id.shareButton));
                setPdfButton((SLVButton)root.findViewById(R.id.pdfButton));
                break;
        }
    }

    /**
     * This works because thumbnailButtons is in page order, so a button's list index is its page
     * number.
     */
    void showThumbnailPage(ImageButton button)
    {
        getViewPager().setCurrentItem(thumbnailButtons.indexOf(button));
    }

    public RecordListImageItemLayout(Context context)
    {
        super(context);
    }

    public RecordListImageItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RecordListImageItemLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public RecordListImageItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SLVButton getNextButton()
    {
        return nextButton;
    }

    public SLVButton getPdfButton()
    {
        return pdfButton;
    }

    public SLVButton getPreviousButton()
    {
        return previousButton;
    }

    public SLVButton getShareButton()
    {
        return shareButton;
    }

    public ViewPager getViewPager()
    {
        return viewPager;
    }

    /**
     * The button setters attach a click listener at once, so the argument must not be null.
     */
    public void setNextButton(SLVButton nextButton)
    {
        this.nextButton = nextButton;
        this.nextButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fireNextClicked();
            }
        });
    }

    public void setOnImageSelectedListener(ImageSelectionListener listener)
    {
        this.listener = listener;
    }

    public void setPdfButton(SLVButton pdfButton)
    {
        this.pdfButton = pdfButton;
        this.pdfButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                firePdfClicked();
            }
        });
    }

    public void setPreviousButton(SLVButton previousButton)
    {
        this.previousButton = previousButton;
        this.previousButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                firePreviousClicked();
            }
        });
    }

    /**
     * Needs the pager from the root child and a findViewById-reachable thumbnailsLinearLayout. The
     * adapter is set before setCurrentItem because the pager sizes its pages from the adapter's
     * count.
     */
    public void setRecord(ProductLoader.ProductRecord record)
    {
        this.record = record;

        ViewPager viewPager = this.getViewPager();
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.setCurrentItem(selectedIndex);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.thumbnailsLinearLayout);
        // The thumbnails and the page callback of a previous record are replaced.
        linearLayout.removeAllViews();
        LayoutInflater inflater = NavigationController.getInstance().getLayoutInflater();
        createThumbnails(linearLayout, inflater);

        // Clearing first means repeated setRecord calls leave exactly one page listener from this
        // code on the pager.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            // Called with the newly selected page; highlights the matching thumbnail
            @Override
            public void onPageSelected(int position)
            {
                // Stored so that a later setRecord opens at this page and its thumbnails highlight
                // it.
                selectedIndex = position;
                for (ImageButton button : thumbnailButtons)
                    button.getSelectedView().setVisibility(thumbnailButtons.indexOf(button) == position ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
    }

    public void setShareButton(SLVButton shareButton)
    {
        this.shareButton = shareButton;
        this.shareButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fireShareClicked();
            }
        });
    }

    public void setViewPager(ViewPager viewPager)
    {
        this.viewPager = viewPager;
    }

    /**
     * Creates one full-size ImageView for each page on demand, and uses that view itself as the
     * key the pager tracks.
     */
    class ImagePagerAdapter extends android.support.v4.view.PagerAdapter
    {
        @Override
        public int getCount()
        {
            // The count is read on every call, so it follows whichever record is current.
            return record.getImageUrls().size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Identity comparison works because instantiateItem returns the view as its own key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position)
        {
            final ImageView imageView = new ImageView(container.getContext());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // position is the page index, and it is passed to the listener together with
                    // this layout.
                    if(listener != null)
                        listener.onImageClicked(RecordListImageItemLayout.this, position);
                }
            });

            // Unlike the thumbnails, a page uses this layout's context, cast to Activity, when it
            // loads its image.
            record.loadImage(position, (Activity)getContext(), new Runnable()
            {
                @Override
                public void run()
                {
                    imageView.setImageDrawable(record.getImages().get(position));
                }
            });

            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the page view the pager drops; the key object is that same view.
            container.removeView((View)object);
        }
    }

    /**
     * Callbacks for the image pages and the four buttons. Each one receives the layout, so a
     * single listener can serve several list items.
     */
    public interface ImageSelectionListener
    {
        void onImageClicked(RecordListImageItemLayout layout, int position);
        void onPreviousClicked(RecordListImageItemLayout layout);
        void onNextClicked(RecordListImageItemLayout layout);
        void onShareClicked(RecordListImageItemLayout layout);
        void onPdfClicked(RecordListImageItemLayout layout);
    }
}
