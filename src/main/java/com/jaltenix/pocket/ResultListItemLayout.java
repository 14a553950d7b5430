/*
 * Holds the views of a search result row (title, reference, summary, product image, stock image
 * and favorite button) and forwards favorite taps to a FavoriteClickListener. addView captures
 * each direct child by its id as the inflater attaches it. Callers read the views through the
 * getters and register the listener with setOnFavoriteButtonClickedListener.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

public class ResultListItemLayout extends RelativeLayout
{
    SLVButton favoriteButton;
    ImageView productImageView;
    TextView referenceView;
    TextView summaryView;
    TextView titleView;
    ImageView stockImageView;

    /**
     * May be null or set after inflation. fireFavoriteClicked checks it on every tap, so taps are
     * delivered only once it is set.
     */
    FavoriteClickListener listener;

    void fireFavoriteClicked()
    {
        if(listener != null)
            listener.onFavoriteClicked(this);
    }

    /**
     * Children are matched only by their own id, so a view must be a direct child of this layout
     * to be captured.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);

        switch(child.getId())
        {
            case R.id.favoriteButton:
                this.setFavoriteButton((SLVButton)child);
                // The click listener is attached here rather than in setFavoriteButton. A button
                // passed to setFavoriteButton directly therefore reports no taps; only the
                // inflated child does.
                favoriteButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        fireFavoriteClicked();
                    }
                });
                break;
            case R.id.productImageView:
                this.setProductImageView((ImageView)child);
                break;
            case R.id.referenceView:
                this.setReferenceView((TextView)child);
                break;
            case R.id.stockImageView:
                this.setStockImageView((ImageView)child);
                break;
            case R.id.summaryView:
                this.setSummaryView((TextView)child);
                break;
            case R.id.titleView:
                this.setTitleView((TextView)child);
                break;
        }
    }

    public ResultListItemLayout(Context context)
    {
        super(context);
    }

    public ResultListItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ResultListItemLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ResultListItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SLVButton getFavoriteButton()
    {
        return favoriteButton;
    }

    public ImageView getProductImageView()
    {
        return productImageView;
    }

    public TextView getReferenceView()
    {
        return referenceView;
    }

    public ImageView getStockImageView()
    {
        return stockImageView;
    }

    public TextView getSummaryView()
    {
        return summaryView;
    }

    public TextView getTitleView()
    {
        return titleView;
    }

    public void setFavoriteButton(SLVButton favoriteButton)
    {
        this.favoriteButton = favoriteButton;
    }

    public void setOnFavoriteButtonClickedListener(FavoriteClickListener listener)
    {
        this.listener = listener;
    }

    public void setProductImageView(ImageView productImageView)
    {
        this.productImageView = productImageView;
    }

    public void setReferenceView(TextView referenceView)
    {
        this.referenceView = referenceView;
    }

    public void setStockImageView(ImageView stockImageView)
    {
        this.stockImageView = stockImageView;
    }

    public void setSummaryView(TextView summaryView)
    {
        this.summaryView = summaryView;
    }

    public void setTitleView(TextView titleView)
    {
        this.titleView = titleView;
    }

    /**
     * A single callback that carries the row, so one listener can tell which list item was tapped.
     */
    public interface FavoriteClickListener
    {
        void onFavoriteClicked(ResultListItemLayout layout);
    }
}
