/*
 * Collapsed retailer row: one expand button that contains the name, the address and a favorite
 * button, with both buttons reporting to a CompactItemListener. When the expand button child is
 * attached, addView stores it and looks up the other three views inside it. The setters for the
 * two buttons attach click listeners that call the fire methods, which do nothing while no
 * listener is set.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

public class RetailerListCompactItemLayout extends RelativeLayout
{
    SLVButton expandButton;
    TextView nameView;
    TextView addressView;
    SLVButton favoriteButton;
    /**
     * Shared by both buttons, and null until setListener is called.
     */
    CompactItemListener listener;

    void fireExpandClicked()
    {
        if(listener != null)
            listener.onExpandClicked(this);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);

        switch(child.getId())
        {
            // The name, the address and the favorite button are descendants of the expand button,
            // not direct children of this layout. They are found by searching the expandButton
            // field, so setExpandButton must store that field before the lookups run.
            case R.id.expandButton:
                setExpandButton((SLVButton)child);
                setNameView((TextView)expandButton.findViewById(R.id.nameView));
                setAddressView((TextView)expandButton.findViewById(R.id.addressView));
                setFavoriteButton((SLVButton)expandButton.findViewById(R.id.favoriteButton));
                break;
        }
    }

    void fireFavoriteClicked()
    {
        if(listener != null)
            listener.onFavoriteClicked(this);
    }

    public RetailerListCompactItemLayout(Context context)
    {
        super(context);
    }

    public RetailerListCompactItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RetailerListCompactItemLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public RetailerListCompactItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TextView getAddressView()
    {
        return addressView;
    }

    public SLVButton getExpandButton()
    {
        return expandButton;
    }

    public SLVButton getFavoriteButton()
    {
        return favoriteButton;
    }

    public TextView getNameView()
    {
        return nameView;
    }

    public void setAddressView(TextView addressView)
    {
        this.addressView = addressView;
    }

    public void setExpandButton(SLVButton expandButton)
    {
        this.expandButton = expandButton;
        this.expandButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fireExpandClicked();
            }
        });
    }

    /**
     * The favorite button gets its own click listener and reports onFavoriteClicked, separate from
     * the expand tap.
     */
    public void setFavoriteButton(SLVButton favoriteButton)
    {
        this.favoriteButton = favoriteButton;
        this.favoriteButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fireFavoriteClicked();
            }
        });
    }

    public void setListener(CompactItemListener listener)
    {
        this.listener = listener;
    }

    /**
     * Both callbacks receive the row, so one listener can serve every list item.
     */
    public interface CompactItemListener
    {
        void onExpandClicked(RetailerListCompactItemLayout layout);
        void onFavoriteClicked(RetailerListCompactItemLayout layout);
    }

    public void setNameView(TextView nameView)
    {
        this.nameView = nameView;
    }
}
