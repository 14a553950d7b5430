/*
 * Wraps a price row and keeps a reference to its price text view, so callers can fill it through
 * getPriceView. The reference is captured when the inflater attaches the child with id priceView.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

public class RecordListPriceItemLayout extends RelativeLayout
{
    TextView priceView;

    /**
     * Only a direct child with id priceView is captured; getPriceView returns null until that
     * child has been added.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);

        switch(child.getId())
        {
            case R.id.priceView:
                setPriceView((TextView)child);
                break;
        }
    }

    public RecordListPriceItemLayout(Context context)
    {
        super(context);
    }

    public RecordListPriceItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RecordListPriceItemLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public RecordListPriceItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TextView getPriceView()
    {
        return priceView;
    }

    public void setPriceView(TextView priceView)
    {
        this.priceView = priceView;
    }
}
