/*
 * Base for screens. onCreateView inflates the layout from getLayoutId, translates every text and
 * hint in the tree, and gives views other than edit fields a touch handler that hides the
 * keyboard. A one-shot layout listener then reports the view to the ViewCreatedListener, if one is
 * set. Subclasses get a navigation controller through a setter and may override the empty
 * lifecycle hooks and the navigation mode.
 */
package com.jaltenix.pocket;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

public abstract class BaseFragment extends Fragment
{
	/**
	 * Walks the view tree recursively, translating the text of TextViews and the hint of EditTexts
	 * in place. An EditText without a hint is left as is.
	 */
	protected void applyTranslations(final View view)
	{
		// Checked on each recursive call; returning false skips both translation and the keyboard
		// touch handlers for the whole tree.
		if(!isTranslationEnabled()) return;
		boolean isEdit = view instanceof EditText;
		if(isEdit)
		{
			EditText editText = (EditText)view;
			if(editText.getHint() != null)
				editText.setHint(Localization.getInstance().translate(editText.getHint().toString()));
		}
		else if(view instanceof TextView)
		{
			TextView textView = (TextView)view;
			textView.setText(Localization.getInstance().translate(textView.getText().toString()));
		}
		// hide the keyboard on touch
		if(!isEdit)
		{
			// Replaces any touch listener the view already had. Returning false leaves the touch
			// to the view's own handling. A navigation controller must be set before the first
			// touch.
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent ev) {
					if(getNavigationController().isKeyboardVisible())
						getNavigationController().hideKeyboard();
					return false;
				}
			});
		}
		if(view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			for(int i = 0; i < group.getChildCount(); i++)
			{
				applyTranslations(group.getChildAt(i));
			}
		}
	}
	protected boolean isTranslationEnabled() {
		return true;
	}
	protected abstract int getLayoutId();
	public interface ViewCreatedListener {
		public void onFragmentViewCreated(BaseFragment fragment ,View view);
	}
	NavigationController navigationController;
	public void setNavigationController(NavigationController navigationController) {
		this.navigationController = navigationController;
	}
	public NavigationController getNavigationController() {
		return navigationController;
	}
	public NavigationController.ToolbarItem getNavigationMode() {
		return NavigationController.ToolbarItem.Any;
	}
	protected void notifyViewCreated(View view)
	{
		if(listener != null)
			listener.onFragmentViewCreated(this, view);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(getLayoutId(), container, false);
		ViewTreeObserver vto = view.getViewTreeObserver();
		// Runs after the first layout pass, when sizes are known, then unregisters itself so the
		// listener hears only once per created view.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() 
			{
				notifyViewCreated(view);
				ViewTreeObserver obs = view.getViewTreeObserver();
				obs.removeOnGlobalLayoutListener(this);
			}
        });  
		// Translation happens before the view is returned, so text is already translated when it
		// is first drawn.
		applyTranslations(view);
		return view;
	}
	ViewCreatedListener listener;
	public void setListener(ViewCreatedListener listener) {
		this.listener = listener;
	}
	protected void onRefresh() {}
	protected void onLeave() {}
	protected void onRemoved() {}
	protected void onBeforeShow() {}
	protected void onScreenPause() {}
}
