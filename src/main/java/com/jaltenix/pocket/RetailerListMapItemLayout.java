/*
 * Holds the WebView of a retailer map row, captured from the child with id mapView as the inflater
 * attaches it. Callers reach it through getWebView.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.jaltenix.be.R;

public class RetailerListMapItemLayout extends RelativeLayout
{
    WebView webView;

    /**
     * Only a direct child with id mapView is captured, and unlike the expanded row, no WebView
     * settings are applied here.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);

        switch(child.getId())
        {
            case R.id.mapView:
                setWebView((WebView)child);
                break;
        }
    }

    public RetailerListMapItemLayout(Context context)
    {
        super(context);
    }

    public RetailerListMapItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RetailerListMapItemLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public RetailerListMapItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WebView getWebView()
    {
        return webView;
    }

    public void setWebView(WebView webView)
    {
        this.webView = webView;
    }
}
