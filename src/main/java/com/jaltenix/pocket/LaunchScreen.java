/*
 * Splash screen that pushes LoginScreen two seconds after its view is created, but only while it
 * is still in the navigation stack.
 */
package com.jaltenix.pocket;

import android.view.View;

import com.jaltenix.be.R;

public class LaunchScreen extends BaseFragment {
	
	@Override
	protected int getLayoutId() {
		return R.layout.launch_screen;
	}
	
	@Override
	protected void notifyViewCreated(View fragmentView) {

		final LaunchScreen screen = this;

		fragmentView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				NavigationController controller = getNavigationController();
				
				// Skips the push if this screen has already left the stack during the delay.
				if (!controller.containsFragment(screen)) {
					return;
				}
				
				controller.pushFragmentIfIdle(new LoginScreen());
			}
		}, 2000);
		
		super.notifyViewCreated(fragmentView);
	}
	
}
