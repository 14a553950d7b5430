/*
 * Base activity that adds or removes fragments in one-step transactions and, whenever its window
 * gains or loses focus, hides the status bar and the action bar.
 */
package com.jaltenix.pocket;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.view.View;

public class BaseActivity extends Activity {
	void addFragment(BaseFragment frag, int viewId)
	{
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.add(viewId, frag);
		// Commits even after the activity's state was saved, so the change may be lost if the
		// activity is later recreated.
		trans.commitAllowingStateLoss();
	}
	void removeFragment(BaseFragment frag)
	{
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.remove(frag);
		trans.commitAllowingStateLoss();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	   super.onWindowFocusChanged(hasFocus);
       final View decorView = getWindow().getDecorView();
       if(decorView != null)
    	   decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
	   ActionBar actionBar = getActionBar();
	   if(actionBar != null)
		   actionBar.hide();
	}
}
