/*
 * RelativeLayout subclass with a protected no-argument constructor and no behaviour of its own.
 */
package com.jaltenix.pocket;

import android.widget.RelativeLayout;

public class BlankLayout extends RelativeLayout {

	protected BlankLayout() {
		super(null);
	}

}
