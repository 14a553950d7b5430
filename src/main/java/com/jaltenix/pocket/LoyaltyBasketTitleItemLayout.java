/*
 * Empty RelativeLayout subclass whose only constructor passes a null Context to its parent.
 */
package com.jaltenix.pocket;

import android.widget.RelativeLayout;

public class LoyaltyBasketTitleItemLayout extends RelativeLayout {
    protected LoyaltyBasketTitleItemLayout() {
        super(null);
    }
}
