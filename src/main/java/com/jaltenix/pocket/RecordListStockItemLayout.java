/*
 * Holds the views of a stock row: a stock image and, inside a nested container, the stock and
 * delivery texts. addView captures the references as the inflater attaches children, and callers
 * fill the views through the getters.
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

public class RecordListStockItemLayout extends RelativeLayout
{
    ImageView stockImageView;
    TextView stockView;
    TextView deliveryView;

    /**
     * The stock image is a direct child, but the two texts sit inside the child with id
     * relativeLayout. They are therefore looked up inside that container when it is attached, and
     * a text id missing from it leaves its field null.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);

        switch(child.getId())
        {
            case R.id.stockImageView:
                setStockImageView((ImageView)child);
                break;
            case R.id.relativeLayout:
                RelativeLayout relativeLayout = (RelativeLayout)child;
                setStockView((TextView)relativeLayout.findViewById(R.id.stockView));
                setDeliveryView((TextView)relativeLayout.findViewById(R.id.deliveryView));
                break;
        }
    }

    public RecordListStockItemLayout(Context context)
    {
        super(context);
    }

    public RecordListStockItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RecordListStockItemLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public RecordListStockItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TextView getDeliveryView()
    {
        return deliveryView;
    }

    public ImageView getStockImageView()
    {
        return stockImageView;
    }

    public TextView getStockView()
    {
        return stockView;
    }

    public void setDeliveryView(TextView deliveryView)
    {
        this.deliveryView = deliveryView;
    }

    public void setStockImageView(ImageView stockImageView)
    {
        this.stockImageView = stockImageView;
    }

    public void setStockView(TextView stockView)
    {
        this.stockView = stockView;
    }
}
