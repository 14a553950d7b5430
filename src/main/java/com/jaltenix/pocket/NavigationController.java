/*
 * Hosts a stack of page fragments in one container and moves between them with 250 ms slide
 * animations. It also presents one modal fragment from below, and keeps a navigation bar and a
 * toolbar whose visibility and buttons follow the page on top. Push, pop, presentation and
 * dismissal share the transitioning flag, which the public entry points check so a second
 * transition cannot start mid-animation. Each transition waits for the incoming page's view to be
 * created before animating and updating the bars. The activity also tracks the soft keyboard from
 * layout changes, picks images from the gallery or camera and returns them through callbacks
 * chosen by request code, and handles phone, camera and storage permissions. A static instance set
 * in onCreate lets other code reach it.
 */
package com.jaltenix.pocket;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.AdvertisingManager;
import com.jaltenix.pocket.api.ApiClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class NavigationController extends BaseActivity
{
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //Types
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public enum ToolbarItem
    {
        /**
         * Names the toolbar tab a page belongs to; getToolbarButton maps each value to a toolbar
         * button, with Loyalty mapping to the more button and Any keeping whatever button is
         * already selected.
         */
        Search,
        Favorites,
        Workplaces,
        Retailers,
        Account,
        Loyalty,
        Any
    }

	/**
	 * Chooses how pickImage gets a single image: a gallery pick under request code 0 or a camera
	 * capture into an app file under request code 1.
	 */
	public enum ImageSource
	{
		PhotoLibrary,
		Camera
	}

	/**
	 * Receives the result of pickImage: onBitmapPicked with the decoded, orientation-corrected
	 * image, or onCancelled when the result carries no image that could be decoded.
	 */
	public interface BitmapCallback
	{
		void onBitmapPicked(Bitmap bitmap);
		void onCancelled();
	}

	/**
	 * Receives the result of pickMultipleImages: every image that decoded, in pick order, or
	 * onCancelled when none did.
	 */
	public interface ImagesCallback
	{
		void onImagesPicked(List<Bitmap> bitmaps);
		void onCancelled();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
    //Variables
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    static NavigationController instance = null;
    static View sharedView = null;

	ToolbarScreen toolbarController;       //The toolbar controller
	NavigationBarFragment navigationBarController;        //The navigation bar controller
    View bubbleView;       //The bubble view

	/**
	 * One button entry is pushed when a pushed page's animation is set up and one is popped for
	 * each page popped, so its top is the button to select when returning to the page beneath;
	 * setRootFragment recreates it empty.
	 */
	Stack<ToolbarButton> toolbarButtonStack = null;     //The stack of toolbar button selections
    /**
     * The last element is the visible page; setRootFragment creates it and onBackPressed sets it
     * to null before passing back to the default handling, which makes the idle entry points
     * return early.
     */
    Stack<BaseFragment> fragmentStack = null;          //The stack of opened fragments
	/**
	 * Set at the start of a push, pop, presentation or dismissal and cleared only when the
	 * incoming or outgoing animation ends; the public entry points return without doing anything
	 * while it is set.
	 */
	boolean transitioning = false;          //Indicates whether we are currently transitioning between fragments
    /**
     * The modal page in the presentation container; only one exists at a time, and while it is
     * non-null onBackPressed dismisses it instead of popping a page.
     */
    BaseFragment presentedFragment = null;      //The currently presented fragment

	/**
	 * Starts as Hidden to match onCreate hiding the container; Hiding and Showing mark a slide in
	 * flight.
	 */
	VisibilityState navigationBarState = VisibilityState.Hidden;	//Indicates the state of the navigation bar
    VisibilityState toolbarState = VisibilityState.Hidden;		//Indicates the state of the toolbar

    /**
     * Changed only through setKeyboardVisible, which watchKeyboard calls on every layout.
     */
    boolean keyboardVisible = false;        //Indicates whether the keyboard is currently visible
    /**
     * Raw pixel difference between the root view height and the visible window frame, recorded on
     * every layout even when it is below the keyboard threshold.
     */
    int keyboardHeight;       //The current keyboard height
    /**
     * Created on the first add and set back to null when the last listener is removed.
     */
    List<VisibilityListener> visibilityListeners;	//The visibility listeners
	/**
	 * Absolute path of the file a camera capture is written to; it survives activity recreation
	 * through onSaveInstanceState, and while it is non-null a single-image result is read from
	 * this file.
	 */
	String cameraImagePath = null;		//The current path where images captured by the camera are stored
	/**
	 * Set by pickImage and read in onActivityResult.
	 */
	BitmapCallback bitmapCallback;		//The bitmap-related callback
	/**
	 * Set by pickMultipleImages and cleared once onImagePicked has reported.
	 */
	ImagesCallback imagesCallback;      //The images-related callback

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//Static methods
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static NavigationController getInstance()
    {
        // Null until onCreate has run.
        return instance;
    }

    /**
     * Keeps a text field unfocusable until it is tapped. A click allows descendant focus in the
     * container and requests focus, and gaining focus shows the soft keyboard. Losing focus makes
     * the field unfocusable again, runs onLostFocus and blocks descendant focus, so nothing in the
     * container takes focus by itself. Pressing the editor action whose id equals action hides the
     * keyboard through the shared instance.
     */
    public static void bindSearchField(ViewGroup container, final EditText text, final int action, final Runnable onLostFocus)
    {
        final InputMethodManager imm = (InputMethodManager) container.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        text.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(actionId == action)
                {
                    NavigationController.getInstance().hideKeyboard();
                }

                // Returning false leaves the editor action unconsumed, so the field's default
                // handling still runs after the keyboard is hidden.
                return false;
            }
        });

        text.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!hasFocus)
                {
                    // Making the field unfocusable here forces the next tap through the click
                    // listener, which is what re-enables focus.
                    text.setFocusable(false);
                    if(onLostFocus != null)
                    {
                        onLostFocus.run();
                    }
                    container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                }
                else
                {
                    container.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    imm.showSoftInput(text, 0);
                }
            }
        });
        // Starts unfocusable so the first tap arrives as a click rather than as a focus change.
        text.setFocusable(false);
        text.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                container.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                // Focus in touch mode must be allowed for requestFocus to succeed from a tap; the
                // focus listener then shows the keyboard.
                text.setFocusableInTouchMode(true);
                text.requestFocus();
            }
        });
    }

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//Internal methods
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	Bitmap loadBitmap(Uri uri)
    {
        // Decodes an image from a content URI through MediaStore and rotates it upright using the
        // MediaStore orientation column. A null URI or a failed decode returns null, which
        // onImagePicked treats as a skipped item and onActivityResult as cancellation.
        if(uri == null)
        {
            return null;
        }

        ContentResolver cr = getContentResolver();
        Bitmap bitmap = null;
        try
        {
            bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        if(bitmap != null)
        {
            // The MediaStore orientation column gives the rotation in degrees; without a cursor,
            // a row or the column the image is left as is.
            Cursor cursor = cr.query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
            int rotation = 0;
            if(cursor != null)
            {
                int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                if(cursor.moveToFirst() && column >= 0)
                {
                    rotation = cursor.getInt(column);
                }
                cursor.close();
            }

            // Only positive angles rotate. A value of 90 builds a 90 degree matrix, and filtered
            // createBitmap returns a new bitmap with width and height swapped; 0 returns the
            // decoded bitmap itself.
            if(rotation > 0)
            {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }

        return bitmap;
    }

	/**
	 * Maps a page's navigation mode to the toolbar button to select. Loyalty uses the more button,
	 * and Any has no case, so it falls through to the currently selected button and the selection
	 * does not change.
	 */
	ToolbarButton getToolbarButton(ToolbarItem item)
    {
        switch(item)
        {
            case Search:
            {
                return toolbarController.getSearchButton();
            }

            case Favorites:
            {
                return toolbarController.getFavoritesButton();
            }

            case Workplaces:
            {
                return toolbarController.getWorkplacesButton();
            }

            case Retailers:
            {
                return toolbarController.getRetailersButton();
            }

            case Account:
            {
                return toolbarController.getAccountButton();
            }

            case Loyalty:
            {
                return toolbarController.getMoreButton();
            }
        }

        return toolbarController.getSelectedButton();
    }

    /**
     * Handles request code 2 from pickMultipleImages. A multi-select result arrives as ClipData
     * with one URI per item, and a single pick as the intent's data URI. Each URI goes through
     * loadBitmap and failures are skipped, so three picks with one undecodable file report a list
     * of two. When nothing decodes or the result is not OK, the list stays null and onCancelled is
     * called instead.
     */
    protected void onImagePicked(int requestCode, int resultCode, Intent data)
	{
		List<Bitmap> bitmaps = null;
        if(resultCode == Activity.RESULT_OK)
        {
            ClipData clipData = data != null ? data.getClipData() : null;
            if(clipData != null)
            {
                for(int i = 0; i < clipData.getItemCount(); ++i)
                {
                    ClipData.Item item = clipData.getItemAt(i);
                    Bitmap bitmap = loadBitmap(item.getUri());
                    if(bitmap != null)
                    {
                        // The list is created lazily so that zero decoded images leaves it null,
                        // which selects onCancelled below.
                        if(bitmaps == null)
                        {
                            bitmaps = new ArrayList<>();
                        }
                        bitmaps.add(bitmap);
                    }
                }
            }
            else
            {
                Bitmap bitmap = loadBitmap(data.getData());
                if(bitmap != null)
                {
                    bitmaps = new ArrayList<>();
                    bitmaps.add(bitmap);
                }
            }
        }

		bitmapCallback = null;
        if(imagesCallback != null)
        {
            if(bitmaps != null)
            {
                imagesCallback.onImagesPicked(bitmaps);
            }
            else
            {
                imagesCallback.onCancelled();
            }
        }
        // Cleared after reporting so a later result cannot reach the same callback twice.
        imagesCallback = null;
	}

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //Package-private methods
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
	void setNavigationBarHidden(boolean hidden, boolean animated)
	{
		// Without animation, the state and the visibility change at once through the one-argument
		// overload.
		if(!animated)
		{
			setNavigationBarHidden(hidden);
			return;
		}

		// Ignores requests that match the effective state. A bar that is Showing already counts as
		// shown, so a second show request does nothing, while a hide request starts a new slide.
		if(!shouldHideNavigationBar(hidden))
        {
            return;
        }

        final View navigationBar = findViewById(R.id.navigationbar_container);

        // The in-between state makes isNavigationBarHidden report the target state during the 250
        // ms slide.
        navigationBarState = hidden ? VisibilityState.Hiding : VisibilityState.Showing;

		Animation animation;
        // Y offsets are fractions of the bar's own height: hiding moves it from 0 to -1, one full
        // height upward, and showing moves it back from -1 to 0.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF,
                hidden ? 0.0f : -1.0f,
                Animation.RELATIVE_TO_SELF,
                hidden ? -1.0f : 0.0f);
        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // The container may still be INVISIBLE from an earlier hide, so it is made visible
                // for the slide-in to be seen.
                navigationBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                navigationBarState = hidden ? VisibilityState.Hidden : VisibilityState.Shown;
                // INVISIBLE rather than GONE keeps the bar's space in the layout.
                navigationBar.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            }
        });
        navigationBar.startAnimation(animation);
	}

	/**
	 * Returns true only when the requested state differs from the effective one, with Hiding
	 * treated as hidden and Showing as shown.
	 */
	boolean shouldHideNavigationBar(boolean hidden)
	{
		if(isNavigationBarHidden() && hidden)
        {
            return false;
        }
        else if(!isNavigationBarHidden() && !hidden)
        {
            return false;
        }
		return true;
	}

	void setNavigationBarHidden(boolean hidden)
    {
        if(!shouldHideNavigationBar(hidden))
        {
            return;
        }

        navigationBarState = hidden ? VisibilityState.Hidden : VisibilityState.Shown;
        findViewById(R.id.navigationbar_container).setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    void setToolbarHidden(boolean hidden, boolean animated)
    {
        // Titles are refreshed on every call, even when the request is then ignored or applied
        // without animation.
        toolbarController.updateTitles();
        if(!animated)
        {
            setToolbarHidden(hidden);
            return;
        }

        if(!shouldHideToolbar(hidden))
        {
            return;
        }

        final View toolbar = findViewById(R.id.toolbar_container);

        toolbarState = hidden ? VisibilityState.Hiding : VisibilityState.Showing;

        Animation animation;
        // The toolbar slides by its own height in the opposite direction to the navigation bar:
        // hiding moves it from 0 to +1, one full height downward, and showing moves it back from
        // +1 to 0.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF,
                hidden ? 0.0f : 1.0f,
                Animation.RELATIVE_TO_SELF,
                hidden ? 1.0f : 0.0f);
        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                toolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                toolbarState = hidden ? VisibilityState.Hidden : VisibilityState.Shown;
                toolbar.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            }
        });
        toolbar.startAnimation(animation);
    }

	void setToolbarHidden(boolean hidden)
    {
        if(!shouldHideToolbar(hidden))
        {
            return;
        }

        toolbarState = hidden ? VisibilityState.Hidden : VisibilityState.Shown;
        findViewById(R.id.toolbar_container).setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

	boolean shouldHideToolbar(boolean hidden)
    {
        if(isToolbarHidden() && hidden)
        {
            return false;
        }
        else if(!isToolbarHidden() && !hidden)
        {
            return false;
        }
        return true;
    }

	/**
	 * Sets the bars and buttons for the page now on top. The navigation bar is always shown. The
	 * toolbar is hidden for ContactScreen, WebScreenFragment, DiaporamaScreen and
	 * BarcodeScannerFragment pages, or when no HomeScreen is anywhere in the stack. The back,
	 * contact and loyalty buttons follow from the page type, the stack depth and the account's
	 * premium status.
	 */
	void updateChrome(final BaseFragment pageFragment)
    {
        setNavigationBarHidden(false, true);

        boolean isContactScreen = pageFragment instanceof ContactScreen;
        boolean hidden = isContactScreen;
        hidden |= pageFragment instanceof WebScreenFragment;
        hidden |= pageFragment instanceof DiaporamaScreen;
        hidden |= pageFragment instanceof BarcodeScannerFragment;
        // The stack scan runs only when the page type has not already hidden the toolbar; any
        // HomeScreen entry in the stack keeps it shown.
        if(!hidden)
        {
            hidden = true;
            for(BaseFragment fragment : fragmentStack)
            {
                if(fragment instanceof HomeScreen)
                {
                    hidden = false;
                    break;
                }
            }
        }
        setToolbarHidden(hidden, true);

        boolean backHidden = false;
        // Depth decides the back button. With 0 to 2 pages it is hidden, and with exactly 3 it is
        // hidden only when the top page is a HomeScreen. With 4 or more it keeps the initial false
        // and is shown, so a stack of four always offers back.
        switch (fragmentStack.size()) {
            case 0:
            case 1:
                backHidden = true;
                break;

            case 2:
                backHidden = true;
                break;

            case 3:
                backHidden = pageFragment instanceof HomeScreen;
                break;
        }
        navigationBarController.animateBackButtonHidden(backHidden, true);

        // The contact button is hidden only on the contact page itself and on the barcode scanner.
        boolean contactHidden = isContactScreen || (pageFragment instanceof BarcodeScannerFragment);
        navigationBarController.animateContactButtonHidden(contactHidden, true);

		// Loyalty follows the toolbar: it is hidden whenever the toolbar is hidden, and otherwise
		// it is shown only for premium accounts.
		boolean loyaltyHidden = hidden || !AccountManager.getInstance().isPremium();
		navigationBarController.animateLoyaltyButtonHidden(loyaltyHidden, true);
    }

    /**
     * Keeps the toolbar selection in step with the page stack. On push it selects the new page's
     * button, records the page in the toolbar's own stack and collapses the toolbar if it was
     * expanded, then pushes the button. On pop it drops one button entry and forgets recorded
     * pages that have left fragmentStack. It then selects the button now on top, or none when the
     * button stack is empty.
     */
    void updateToolbarForFragment(BaseFragment previous, BaseFragment fragment, boolean pushed)
    {
        if(pushed)
        {
            ToolbarButton button = getToolbarButton(fragment.getNavigationMode());
            toolbarController.setSelectedButton(button);
            if(toolbarController.isExpanded())
            {
                toolbarController.getStack().add(fragment);
                toolbarController.setExpanded(false);
            }
            toolbarButtonStack.push(button);
            return;
        }

        toolbarButtonStack.pop();

        //Forget the tracked fragments that are no longer on the stack
        List<BaseFragment> removed = new ArrayList<>();
        // Matches are collected into a separate list first, so the toolbar's collection is not
        // modified while it is being iterated.
        for(BaseFragment tracked : toolbarController.getStack())
        {
            if(!fragmentStack.contains(tracked))
            {
                removed.add(tracked);
            }
        }
        toolbarController.getStack().removeAll(removed);

        ToolbarButton button = toolbarButtonStack.size() > 0 ? toolbarButtonStack.lastElement() : null;
        toolbarController.setSelectedButton(button);
    }

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
    //Methods
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public ToolbarScreen getToolbarController()
    {
        return toolbarController;
    }

	public NavigationBarFragment getNavigationBarController()
	{
		return navigationBarController;
	}

    /**
     * Returns the live stack object rather than a copy, so changes made by callers affect
     * navigation directly.
     */
    public Stack<BaseFragment> getFragmentStack()
    {
        return fragmentStack;
    }

    /**
     * Resets navigation to a single page with no transition, so transitioning is not touched. Both
     * stacks are replaced, and earlier entries are discarded without their onLeave or onRemoved
     * callbacks. onBeforeShow runs before the page is added and onRefresh right after.
     */
    public void setRootFragment(BaseFragment fragment)
    {
		fragment.onBeforeShow();

		fragmentStack = new Stack<>();
		toolbarButtonStack = new Stack<>();
        fragmentStack.push(fragment);
        addFragment(fragment, R.id.fragment_container);

		fragment.onRefresh();
    }

    /**
     * Pushes on top of the current page only when no transition is running and a stack exists;
     * pushFragment itself makes neither check.
     */
    public void pushFragmentIfIdle(BaseFragment fragment)
    {
        if(transitioning)
        {
            return;
        }
        if(fragmentStack == null)
        {
            return;
        }
        pushFragment(fragmentStack.lastElement(), fragment);
    }

    /**
     * Swaps in a whole new back stack. The top of fragments becomes the page to show, and the rest
     * becomes fragmentStack as the same object the caller passed. pushFragment then pushes that
     * page back on top while the old top animates out. For example [Home, List, Detail] leaves
     * [Home, List] and then pushes Detail, ending at [Home, List, Detail]. fragments must not be
     * empty, since pop on an empty Stack throws.
     */
    public void replaceFragmentStack(Stack<BaseFragment> fragments)
    {
        if(transitioning)
        {
            return;
        }
        if(fragmentStack == null)
        {
            return;
        }
        BaseFragment current = fragmentStack.lastElement();
        BaseFragment fragment = fragments.pop();

        fragmentStack = fragments;

        pushFragment(current, fragment);
    }

    public boolean containsFragment(BaseFragment fragment)
    {
        return fragmentStack != null && fragmentStack.contains(fragment);
    }

    /**
     * Pops the top page and, when fragment is given, keeps popping until fragment is on top; the
     * target must be in the stack below the top. The page left on top is re-added to the container
     * and slides in from half a width to the left while fading in, as the popped page slides out
     * to the right. For example, with [A, B, C, D] and target B, D is the popped page, C is
     * discarded and B is shown.
     */
    public void popFragment(Fragment fragment)
    {
        if(transitioning)
        {
            return;
        }
        if(fragmentStack == null)
        {
            return;
        }
		if(isKeyboardVisible())
		{
			hideKeyboard();
		}

        transitioning = true;
        final BaseFragment poppedFragment = fragmentStack.pop();

		if(fragment != null)
        {
            // Each page discarded here also drops its button entry and gets no onLeave or
            // onRemoved call; the entry for the popped page itself is dropped later by
            // updateToolbarForFragment.
            while(fragmentStack.lastElement() != fragment)
            {
                fragmentStack.pop();
                toolbarButtonStack.pop();
            }
        }

        final BaseFragment page = fragmentStack.lastElement();
		// The listener is set before addFragment so the animation is set up only once the page's
		// view exists; the view stays invisible until its slide-in starts.
		page.setListener(new BaseFragment.ViewCreatedListener()
		{
			@Override
			public void onFragmentViewCreated(final BaseFragment fragment, final View view)
			{
                view.setVisibility(View.INVISIBLE);

                // Posting moves the work to a later pass of the message queue, after the view has
                // been attached, where the container width used for the slide distances is read.
                view.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateToolbarForFragment(poppedFragment, fragment, false);

                        updateChrome(fragment);

                        final View container = findViewById(R.id.fragment_container);
                        // Absolute x from 0 to the container width moves the popped page fully off
                        // to the right.
                        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, container.getWidth(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                        animation.setDuration(250);
                        animation.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                // The popped page is removed only after its slide, so it stays
                                // drawn while it moves out.
                                removeFragment(poppedFragment);
                                poppedFragment.onRemoved();
                            }
                        });

                        poppedFragment.getView().startAnimation(animation);

                        AnimationSet set = new AnimationSet(true);
                        set.setDuration(250);
                        // The incoming page starts half a container width to the left: for a 1080
                        // px container it moves from -540 to 0 while its alpha goes from 0 to 1.
                        set.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, -container.getWidth() / 2, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0));
                        set.addAnimation(new AlphaAnimation(0, 1));
                        set.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                                view.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                // Only the incoming animation clears the flag; both animations
                                // start together and run 250 ms, so they end together.
                                transitioning = false;
                                fragment.onRefresh();
                            }
                        });
                        view.startAnimation(set);
                    }
                });
			}
		});
        addFragment(page, R.id.fragment_container);

        // onLeave fires at once, while onRemoved of the same fragment only runs after its slide-out
        // ends and it is removed.
        poppedFragment.onLeave();
		page.onBeforeShow();
    }

	/**
	 * Pushes fragment and animates from current to it: current slides half a width left and fades
	 * out while the new page slides in from the right edge. This method checks neither
	 * transitioning nor a null stack, so callers do that first, as pushFragmentIfIdle and
	 * replaceFragmentStack do.
	 */
	void pushFragment(final BaseFragment current, final BaseFragment fragment)
	{
		if(isKeyboardVisible())
		{
			hideKeyboard();
		}

        transitioning = true;
        fragmentStack.push(fragment);

		fragment.setListener(new BaseFragment.ViewCreatedListener()
		{
			@Override
			public void onFragmentViewCreated(final BaseFragment page, final View view)
			{
				view.setVisibility(View.INVISIBLE);

                view.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateToolbarForFragment(current, page, true);

                        updateChrome(page);

                        final View container = findViewById(R.id.fragment_container);

                        AnimationSet set = new AnimationSet(true);
                        set.setDuration(250);
                        // For a 1080 px container the outgoing page moves from 0 to -540 while
                        // fading from 1 to 0.
                        set.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -container.getWidth() / 2, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0));
                        set.addAnimation(new AlphaAnimation(1, 0));
                        set.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                // The outgoing page is removed only after its slide, then told
                                // through onRemoved.
                                removeFragment(current);
                                current.onRemoved();
                            }
                        });
                        current.getView().startAnimation(set);

                        // The new page starts one full container width to the right and ends at 0.
                        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, container.getWidth(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                        animation.setDuration(250);
                        animation.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                                view.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                transitioning = false;
                                page.onRefresh();
                            }
                        });
                        view.startAnimation(animation);
                    }
                });
			}
		});
		addFragment(fragment, R.id.fragment_container);

		// onLeave and onBeforeShow run right away, before either view animates; onRemoved and
		// onRefresh wait for the animations to end.
		current.onLeave();
		fragment.onBeforeShow();
	}

    public void popCurrentFragment()
    {
        popFragment(null);
    }

    BaseFragment getCurrentFragment()
    {
        // Reads the top page; the stack must be non-null and non-empty.
        return fragmentStack.lastElement();
    }

    /**
     * Shows one modal page in the presentation container, sliding it up from the container's
     * height to 0. It returns early while another page is presented or a transition runs, so a
     * second presentation is ignored rather than queued.
     */
    public void presentFragment(BaseFragment fragment)
    {
        if (this.presentedFragment != null)
        {
            return;
        }
        if (transitioning)
        {
            return;
        }
        transitioning = true;
        presentedFragment = fragment;

        final View presentationContainer = findViewById(R.id.presentation_container);
        presentationContainer.setVisibility(View.VISIBLE);

		presentedFragment.setListener(new BaseFragment.ViewCreatedListener()
		{
			@Override
			public void onFragmentViewCreated(final BaseFragment page, final View view)
			{
                view.setVisibility(View.INVISIBLE);

                view.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Starting at y equal to the container height places the page just below
                        // the container's bottom edge before it rises to 0.
                        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, presentationContainer.getHeight(), Animation.ABSOLUTE, 0);

                        animation.setDuration(250);
                        animation.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                                view.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                transitioning = false;
                                // Refresh comes only after the slide, as on the push and pop
                                // paths.
                                presentedFragment.onRefresh();
                            }
                        });
                        presentedFragment.getView().startAnimation(animation);
                    }
                });
			}
		});
        addFragment(presentedFragment, R.id.presentation_container);

		presentedFragment.onBeforeShow();
    }

    public BaseFragment getPresentedFragment()
    {
        return presentedFragment;
    }

    /**
     * Slides the presented page down by the container height. At the end it hides the container,
     * removes the page and clears transitioning; onLeave is called right away, before the slide.
     */
    public void dismissPresentation()
    {
        if(presentedFragment == null)
        {
            return;
        }
        if(transitioning)
        {
            return;
        }
        transitioning = true;

        final View presentationContainer = findViewById(R.id.presentation_container);
        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, presentationContainer.getHeight());
        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                presentationContainer.setVisibility(View.INVISIBLE);
                removeFragment(presentedFragment);
                transitioning = false;
                presentedFragment.onRemoved();
                // Cleared last, after onRemoved, so the callbacks above can still use it.
                presentedFragment = null;
            }
        });
        presentedFragment.getView().startAnimation(animation);

        presentedFragment.onLeave();
    }

    /**
     * Duplicates are ignored, so each listener gets at most one call per keyboard change.
     */
    void addVisibilityListener(VisibilityListener listener)
    {
        if(visibilityListeners == null)
        {
            visibilityListeners = new ArrayList<>();
        }
        if(!visibilityListeners.contains(listener))
        {
            visibilityListeners.add(listener);
        }
    }

    /**
     * Dropping the list when it empties lets setKeyboardVisible skip dispatch with a single null
     * check.
     */
    void removeVisibilityListener(VisibilityListener listener)
    {
        if(visibilityListeners == null)
        {
            return;
        }
        visibilityListeners.remove(listener);
        if(visibilityListeners.size() == 0)
        {
            visibilityListeners = null;
        }
    }

    /**
     * Hiding counts as hidden, so a request made mid-slide is judged against the target state.
     */
    public boolean isNavigationBarHidden()
    {
        switch (navigationBarState)
        {
            case Hidden:
            case Hiding: return true;
        }

        return false;
    }

	public boolean isToolbarHidden()
	{
		switch(toolbarState)
		{
			case Hidden:
            case Hiding: return true;
		}

		return false;
	}

	/**
	 * Every fragment added through this activity, whether page or bar, gets a reference back to it
	 * right after being added.
	 */
	@Override
	void addFragment(BaseFragment fragment, int id)
	{
		super.addFragment(fragment, id);
		fragment.setNavigationController(this);
	}

    /**
     * Places a call directly when CALL_PHONE is granted. Otherwise, on Android 6.0 and later, it
     * requests the permission under code 0, whose result only shows a message, so the user has to
     * start the call again. On older versions it shows a message and does nothing else.
     */
    public void callPhone(String number)
    {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, 0);
            }
            else
            {
                Toast.makeText(this, Localization.translate("txt_186"), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // The number is appended as given after the tel: scheme.
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);
        }
    }

    public void openUrl(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // No installed app may take the address, e.g. no mail app for a mailto: link.
        try
        {
            startActivity(intent);
        }
        catch(ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    public boolean isKeyboardVisible()
    {
        return keyboardVisible;
    }

    /**
     * Dispatches only on a change of state, so repeated layout passes with the keyboard still open
     * notify nobody.
     */
    public void setKeyboardVisible(boolean visible)
    {
        if(keyboardVisible == visible)
        {
            return;
        }
        keyboardVisible = visible;

        if(visibilityListeners == null)
        {
            return;
        }

        // Iterating a copy lets a listener add or remove listeners from inside its own callback
        // without disturbing the loop.
        List<VisibilityListener> listeners = new ArrayList<>(visibilityListeners);
        if(visible)
        {
            for(VisibilityListener listener : listeners)
            {
                listener.onActivated();
            }
        }
        else
        {
            for(VisibilityListener listener : listeners)
            {
                listener.onDeactivated();
            }
        }
    }

    /**
     * Fades the bubble's content in, then dismisses it on the first touch anywhere on the bubble
     * view. That touch is consumed, and the listener removes itself so further touches do not
     * restart the fade. The view is hidden when the fade-out ends.
     */
    public void showBubble()
    {
        final View content = bubbleView.findViewById(R.id.contentView);
        bubbleView.setVisibility(View.VISIBLE);
        // Posted so the fade starts on a later pass, after the view has been made visible.
        bubbleView.post(new Runnable()
        {
            @Override
            public void run()
            {
                Animation animation = new AlphaAnimation(0, 1);
                animation.setDuration(250);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // A view Animation does not change the view's own alpha, so the end value
                        // is set explicitly to keep the content in its final state.
                        content.setAlpha(1);
                    }
                });
                content.startAnimation(animation);
            }
        });

        bubbleView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                v.setOnTouchListener(null);

                Animation animation = new AlphaAnimation(1, 0);
                animation.setDuration(250);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Setting alpha to 0 before hiding means the next showBubble fades in from
                        // a transparent start rather than flashing opaque.
                        content.setAlpha(0);
                        bubbleView.setVisibility(View.INVISIBLE);
                    }
                });
                content.startAnimation(animation);

                return true;
            }
        });
    }

    /**
     * Fades the wait overlay in over 250 ms and runs runnable directly from the animation end,
     * once the overlay has reached full alpha.
     */
    public void showWaitOverlay(final Runnable runnable)
    {
        final View wait = findViewById(R.id.wait);

        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                wait.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if(runnable != null)
                {
                    runnable.run();
                }
            }
        });
        wait.startAnimation(animation);
    }

    /**
     * Fades the overlay out and hides it, then posts runnable to the overlay's queue instead of
     * running it inline, so it runs after the end callback has returned.
     */
    public void hideWaitOverlay(final Runnable runnable)
    {
        final View wait = findViewById(R.id.wait);

        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                wait.setVisibility(View.INVISIBLE);
                if(runnable != null)
                {
                    wait.post(runnable);
                }
            }
        });
        wait.startAnimation(animation);
    }

    /**
     * Clears focus first, so a field bound by bindSearchField goes through its focus-loss
     * handling; then hides the soft input for the root view's window.
     */
    public void hideKeyboard()
    {
        if(getCurrentFocus() != null)
        {
            getCurrentFocus().clearFocus();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.root).getWindowToken(), 0);
    }

    public int getKeyboardHeight()
    {
        return keyboardHeight;
    }

    /**
     * Installs a global layout listener on the root that measures the keyboard on every layout.
     * The height difference is the root view's height minus the visible frame height, and above
     * 100 dp it counts as a keyboard. For example, at density 3.0 the limit is 300 px, so a
     * difference of 900 px reports visible and 75 px reports hidden.
     */
    void watchKeyboard()
    {
        final View root = findViewById(R.id.root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect visibleFrame = new Rect();
                root.getWindowVisibleDisplayFrame(visibleFrame);
                int heightDiff = root.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);
                keyboardHeight = heightDiff;
                if (heightDiff > 100 * getResources().getDisplayMetrics().density)
                { // if more than 100dp, its probably a keyboard...
                    setKeyboardVisible(true);
                }
                else
                {
                    setKeyboardVisible(false);
                }
            }
        });
    }

    /**
     * Starts a single-image pick and keeps callback for onActivityResult. The gallery path
     * launches a pick under request code 0. The camera path needs CAMERA permission; without it,
     * it returns after asking and launches nothing, so the user must try again once permission is
     * granted.
     */
    public void pickImage(ImageSource source, BitmapCallback callback)
    {
        bitmapCallback = callback;
        switch (source)
        {
            case PhotoLibrary:
            {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
                break;
            }

            case Camera:
            {
                if(!checkCameraPermission())
                {
                    return;
                }
                // The capture target lies in the app's private files directory and is named with
                // the current time in milliseconds, so each capture gets a new file.
                File folder = getFilesDir();
                if (!folder.exists())
                {
                    folder.mkdirs();
                }

                File file = new File(folder, "slv_image_" + System.currentTimeMillis() + ".jpg");
                cameraImagePath = file.getAbsolutePath();

                // The file is shared as a content URI through the FileProvider. Every app that can
                // handle the capture intent is granted read and write access to it, so whichever
                // camera app runs can write the image there.
                Uri fileUri = FileProvider.getUriForFile(this, "com.jaltenix.be.fileprovider", file);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for(ResolveInfo resolveInfo : activities)
                {
                    grantUriPermission(resolveInfo.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                // EXTRA_OUTPUT makes the camera write the full image to that file instead of
                // returning it in the result, which is why readCapturedImage decodes the file.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                startActivityForResult(intent, 1);
                break;
            }
        }
    }

    /**
     * Opens a chooser over a gallery pick that allows several selections; the result arrives under
     * request code 2 and goes to onImagePicked.
     */
    public void pickMultipleImages(ImagesCallback callback)
    {
        imagesCallback = callback;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        startActivityForResult(Intent.createChooser(intent, Localization.translate("txt_191")), 2);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //BaseActivity overrides
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Code 2 is the multi-image pick; any other code is treated as a single-image pick started
        // by pickImage.
        if(requestCode == 2)
        {
            onImagePicked(requestCode, resultCode, data);
        }
        else
        {
            Bitmap bitmap = null;
            // A set cameraImagePath marks a camera capture, which is decoded from the file. A
            // non-OK result also goes through readCapturedImage, which returns null when no path
            // is set and so reports cancellation. An OK gallery result is decoded from its content
            // URI.
            if (resultCode != Activity.RESULT_OK || cameraImagePath != null)
            {
                bitmap = readCapturedImage();
            }
            else
            {
                bitmap = loadBitmap(data.getData());
            }
            
            if(bitmapCallback != null)
            {
                if (bitmap != null)
                {
                    bitmapCallback.onBitmapPicked(bitmap);
                }
                else
                {
                    bitmapCallback.onCancelled();
                }
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back closes the topmost layer first: an open alert dialog, then an auto-complete overlay,
	 * then a presented page, and only after those does it pop a page. When the back button is
	 * hidden or fewer than two pages remain, both stacks are cleared and the superclass's default
	 * back handling runs.
	 */
	@Override
	public void onBackPressed()
	{
        if(AlertDialogFragment.getInstance() != null)
        {
            AlertDialogFragment.getInstance().dismiss();
            return;
        }
        if(AutoCompleteFragment.getInstance() != null)
        {
            AutoCompleteFragment.getInstance().hideAnimated();
            return;
        }
		if(presentedFragment != null)
		{
            dismissPresentation();
            return;
		}
        if(navigationBarController.isBackButtonHidden())
        {
            // Nulling the stacks makes pushFragmentIfIdle, replaceFragmentStack, containsFragment
            // and popFragment return early for any calls that arrive afterwards.
            fragmentStack = null;
            toolbarButtonStack = null;
            super.onBackPressed();
            return;
        }
        if(fragmentStack.size() < 2)
        {
            fragmentStack = null;
            toolbarButtonStack = null;
            super.onBackPressed();
            return;
        }
        popCurrentFragment();
	}

	/**
	 * Builds the screen in order. It restores the camera path, publishes the static instance,
	 * inflates the layout and starts keyboard watching. It then hides every container to match the
	 * initial Hidden states and adds the navigation bar and toolbar fragments. Only then does it
	 * install the launch page as root, since later transitions call into both controllers. Finally
	 * it fetches translations and stores the returned JSON.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        if(savedInstanceState != null)
        {
            // Restores the capture path saved in onSaveInstanceState, so a capture that outlived a
            // recreation of this activity can still be decoded.
            cameraImagePath = savedInstanceState.getString("imagePickerFileName");
        }

        NavigationController.instance = this;
		setContentView(R.layout.navigation_controller);

        watchKeyboard();

		findViewById(R.id.wait).setVisibility(View.INVISIBLE);
		findViewById(R.id.navigationbar_container).setVisibility(View.INVISIBLE);
		findViewById(R.id.toolbar_container).setVisibility(View.INVISIBLE);
		findViewById(R.id.presentation_container).setVisibility(View.INVISIBLE);

        navigationBarController = new NavigationBarFragment();
        addFragment(navigationBarController, R.id.navigationbar_container);

		toolbarController = new ToolbarScreen();
		addFragment(toolbarController, R.id.toolbar_container);

        bubbleView = findViewById(R.id.bubble);
        bubbleView.setVisibility(View.INVISIBLE);

		//Create the root fragment
		setRootFragment(new LaunchScreen());

        // The callback stores the returned JSON whatever responseCode is.
        ApiClient.getInstance().getTranslations(new ApiClient.Callback()
        {
            @Override
            public void onResult(String json, Object result, int responseCode)
            {
                Localization loc = Localization.getInstance();
                loc.saveJson(json);
            }
        });
	}

    /**
     * Only the first grant result is checked, since each request asks for a single permission.
     * Codes 0, 1 and 2 match the requests in callPhone, checkCameraPermission and
     * checkStoragePermission, and each only shows a localized message; the action that asked is
     * not repeated.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode)
        {
            case 0:
            {
                String key = granted ? "txt_185" : "txt_186";
                Toast.makeText(NavigationController.this, Localization.translate(key), Toast.LENGTH_SHORT).show();
                break;
            }

            case 1:
            {
                String key = granted ? "txt_187" : "txt_188";
                Toast.makeText(NavigationController.this, Localization.translate(key), Toast.LENGTH_SHORT).show();
                break;
            }

            case 2:
            {
                String key = granted ? "txt_189" : "txt_190";
                Toast.makeText(NavigationController.this, Localization.translate(key), Toast.LENGTH_SHORT).show();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
	protected void onResume()
	{
		super.onResume();

        // Runs on every resume, including the return from the camera or gallery.
        AdvertisingManager.getInstance(this).showAdvertising();
    }

    /**
     * Saves the pending capture path so it survives the activity being destroyed while another app
     * handles the capture.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(cameraImagePath != null)
        {
            outState.putString("imagePickerFileName", cameraImagePath);
        }
    }

    /**
     * Hidden and Shown are rest states; Hiding and Showing last for the 250 ms of a slide and are
     * treated as their target state.
     */
    enum VisibilityState
	{
		Hidden,
		Hiding,
		Shown,
		Showing
	}

    /**
     * Notified by setKeyboardVisible: onActivated when the keyboard appears and onDeactivated when
     * it goes away.
     */
    interface VisibilityListener
    {
        void onActivated();
        void onDeactivated();
    }

    /**
     * Returns true only when CAMERA is already granted. Otherwise it requests the permission under
     * code 1 on Android 6.0 and later, or shows a message on older versions, and returns false in
     * both cases.
     */
    public boolean checkCameraPermission()
    {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
            }
            else
            {
                Toast.makeText(this, Localization.translate("txt_188"), Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Follows the same pattern as checkCameraPermission for WRITE_EXTERNAL_STORAGE, under request
     * code 2.
     */
    public boolean checkStoragePermission()
    {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
            else
            {
                Toast.makeText(this, Localization.translate("txt_190"), Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Decodes the camera file and rotates it upright from its EXIF orientation tag. A missing tag
     * counts as normal, and values other than the three rotations get no matrix, so the bitmap is
     * returned as decoded. If the EXIF data cannot be read, the unrotated bitmap is kept. For
     * example, ORIENTATION_ROTATE_270 yields a copy rotated by 270 degrees.
     */
    Bitmap readCapturedImage()
    {
        if(cameraImagePath == null)
        {
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(cameraImagePath);
        if(bitmap != null)
        {
            ExifInterface exif = null;
            try
            {
                exif = new ExifInterface(cameraImagePath);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if(exif != null)
            {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = null;
                switch (orientation)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                    {
                        matrix = new Matrix();
                        matrix.postRotate(90.0f);
                        break;
                    }

                    case ExifInterface.ORIENTATION_ROTATE_180:
                    {
                        matrix = new Matrix();
                        matrix.postRotate(180.0f);
                        break;
                    }

                    case ExifInterface.ORIENTATION_ROTATE_270:
                    {
                        matrix = new Matrix();
                        matrix.postRotate(270.0f);
                        break;
                    }
                }

                if(matrix != null)
                {
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            }
        }

        // Cleared whether or not decoding worked, so the next single-image result is not taken for
        // a camera capture.
        cameraImagePath = null;

        return bitmap;
    }
}
