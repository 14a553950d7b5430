/*
 * Expanded retailer row made of a header close button (holding the name, the address and a
 * favorite button), address, phone and email buttons with their texts, a second favorite button
 * and a WebView map. addView captures each direct child by its id as the inflater attaches it, and
 * looks up the texts nested inside the buttons. Each button setter attaches a click listener that
 * calls a fire method, which forwards to the ExpandedItemListener only when one is set. The map
 * WebView is configured once, when it is captured, except in the layout editor.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

public class RetailerListExpandedItemLayout extends RelativeLayout
{
    WebView mapView;

    SLVButton closeButton;
    TextView nameView;
    TextView addressView;
    SLVButton favoriteButton;

    SLVButton addressButton;
    TextView expandedNameView;
    TextView expandedAddressView;

    SLVButton phoneNumberButton;
    TextView phoneNumberView;

    SLVButton emailAddressButton;
    TextView emailAddressView;

    SLVButton expandedFavoriteButton;

    /**
     * Receives all five callbacks. It is null until setListener is called, and taps made before
     * then are dropped.
     */
    ExpandedItemListener listener;

    void fireCloseClicked()
    {
        if(listener != null)
            listener.onCloseClicked(this);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);

        // Only direct children are matched. The text views are nested inside their buttons, so
        // each one is searched for inside the button just captured.
        switch(child.getId())
        {
            case R.id.addressButton:
                setAddressButton((SLVButton)child);
                // The address button's texts use their own ids, addressNameView and
                // addressAddressView, which are separate from the header's nameView and
                // addressView.
                setExpandedNameView((TextView)child.findViewById(R.id.addressNameView));
                setExpandedAddressView((TextView)child.findViewById(R.id.addressAddressView));
                break;
            case R.id.closeButton:
                setCloseButton((SLVButton)child);
                // These lookups read the closeButton field, so setCloseButton must run first, as
                // it does on the line above.
                setNameView((TextView)closeButton.findViewById(R.id.nameView));
                setAddressView((TextView)closeButton.findViewById(R.id.addressView));
                // The header favorite button is nested inside the close button and gets its own
                // click listener in setFavoriteButton.
                setFavoriteButton((SLVButton)closeButton.findViewById(R.id.favoriteButton));
                break;
            case R.id.emailAddressButton:
                setEmailAddressButton((SLVButton)child);
                setEmailAddressView((TextView)child.findViewById(R.id.emailAddressView));
                break;
            case R.id.expandedFavoriteButton:
                setExpandedFavoriteButton((SLVButton)child);
                break;
            case R.id.mapView:
                setMapView((WebView)child);
                break;
            case R.id.phoneNumberButton:
                setPhoneNumberButton((SLVButton)child);
                setPhoneNumberView((TextView)child.findViewById(R.id.phoneNumberView));
                break;
        }
    }

    void fireExpandedFavoriteClicked()
    {
        if (listener != null)
            listener.onExpandedFavoriteClicked(this);
    }

    void fireAddressClicked()
    {
        if (listener != null)
            listener.onAddressClicked(this);
    }

    void firePhoneClicked()
    {
        if (listener != null)
            listener.onPhoneClicked(this);
    }

    void fireEmailClicked()
    {
        if (listener != null)
            listener.onEmailClicked(this);
    }

    public RetailerListExpandedItemLayout(Context context)
    {
        super(context);
    }

    public RetailerListExpandedItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RetailerListExpandedItemLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public RetailerListExpandedItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SLVButton getAddressButton()
    {
        return addressButton;
    }

    public TextView getAddressView()
    {
        return addressView;
    }

    public SLVButton getCloseButton()
    {
        return closeButton;
    }

    public SLVButton getEmailAddressButton()
    {
        return emailAddressButton;
    }

    public TextView getEmailAddressView()
    {
        return emailAddressView;
    }

    public TextView getExpandedAddressView()
    {
        return expandedAddressView;
    }

    public SLVButton getExpandedFavoriteButton()
    {
        return expandedFavoriteButton;
    }

    public TextView getExpandedNameView()
    {
        return expandedNameView;
    }

    public SLVButton getFavoriteButton()
    {
        return favoriteButton;
    }

    public WebView getMapView()
    {
        return mapView;
    }

    public TextView getNameView()
    {
        return nameView;
    }

    public SLVButton getPhoneNumberButton()
    {
        return phoneNumberButton;
    }

    public TextView getPhoneNumberView()
    {
        return phoneNumberView;
    }

    /**
     * Like the other button setters, this one attaches its listener at once, so the argument must
     * not be null.
     */
    public void setAddressButton(SLVButton addressButton)
    {
        this.addressButton = addressButton;
        this.addressButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fireAddressClicked();
            }
        });
    }

    public void setAddressView(TextView addressView)
    {
        this.addressView = addressView;
    }

    public void setCloseButton(SLVButton closeButton)
    {
        this.closeButton = closeButton;
        this.closeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fireCloseClicked();
            }
        });
    }

    public void setEmailAddressButton(SLVButton emailAddressButton)
    {
        this.emailAddressButton = emailAddressButton;
        this.emailAddressButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fireEmailClicked();
            }
        });
    }

    public void setEmailAddressView(TextView emailAddressView)
    {
        this.emailAddressView = emailAddressView;
    }

    public void setExpandedAddressView(TextView expandedAddressView)
    {
        this.expandedAddressView = expandedAddressView;
    }

    public void setExpandedFavoriteButton(SLVButton expandedFavoriteButton)
    {
        this.expandedFavoriteButton = expandedFavoriteButton;
        this.expandedFavoriteButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fireExpandedFavoriteClicked();
            }
        });
    }

    public void setExpandedNameView(TextView expandedNameView)
    {
        this.expandedNameView = expandedNameView;
    }

    /**
     * Reports through onExpandedFavoriteClicked, the same callback that expandedFavoriteButton
     * uses, so the listener cannot tell which of the two favorite buttons was tapped.
     */
    public void setFavoriteButton(SLVButton favoriteButton)
    {
        this.favoriteButton = favoriteButton;
        this.favoriteButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fireExpandedFavoriteClicked();
            }
        });
    }

    public void setListener(ExpandedItemListener listener)
    {
        this.listener = listener;
    }

    /**
     * isInEditMode is true when the layout editor preview draws the view; the WebView settings
     * below are then skipped, but the field is still assigned.
     */
    public void setMapView(WebView mapView)
    {
        this.mapView = mapView;
        if (this.mapView.isInEditMode())
            return;

        // Setting a WebViewClient keeps page navigation inside this WebView instead of handing
        // links to another app.
        this.mapView.setWebViewClient(new WebViewClient());
        this.mapView.getSettings().setSupportZoom(true);
        // Pinch zoom goes through the built-in controls, while the next call hides the on-screen
        // zoom buttons.
        this.mapView.getSettings().setBuiltInZoomControls(true);
        this.mapView.getSettings().setDisplayZoomControls(false);
        // JavaScript is turned on for whatever page is later loaded into the map view.
        this.mapView.getSettings().setJavaScriptEnabled(true);
    }

    public void setNameView(TextView nameView)
    {
        this.nameView = nameView;
    }

    public void setPhoneNumberButton(SLVButton phoneNumberButton)
    {
        this.phoneNumberButton = phoneNumberButton;
        this.phoneNumberButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                firePhoneClicked();
            }
        });
    }

    public void setPhoneNumberView(TextView phoneNumberView)
    {
        this.phoneNumberView = phoneNumberView;
    }

    /**
     * Each callback receives the row, so one listener can serve every expanded item.
     */
    public interface ExpandedItemListener
    {
        void onCloseClicked(RetailerListExpandedItemLayout layout);
        void onExpandedFavoriteClicked(RetailerListExpandedItemLayout layout);

        void onAddressClicked(RetailerListExpandedItemLayout layout);
        void onPhoneClicked(RetailerListExpandedItemLayout layout);
        void onEmailClicked(RetailerListExpandedItemLayout layout);
    }
}
