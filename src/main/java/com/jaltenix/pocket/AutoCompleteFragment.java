/*
 * Lets the user type a search text and pick from a suggestion list, managed through a builder and
 * a static slot. AutoCompleteBuilder stores the starting text, the suggestions and the listener.
 * Its show() reveals presentation_container and arranges for the list to sit above the keyboard.
 * It then adds the fragment with a callback that slides the view up from the bottom, focuses the
 * input and asks for the keyboard. Each edit is reported to the listener. The Done action or a tap
 * on a suggestion runs hideAnimated, which slides the view down, removes it and calls onDismissed.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

import java.util.List;

/**
 * Text input with a suggestion list that slides up from the bottom of presentation_container. It
 * uses the same single-instance scheme as AlertDialogFragment: the builder sets instance, and the
 * end of the hide, or the fragment's destruction with its host, clears it.
 */
public class AutoCompleteFragment extends BaseFragment {
    RelativeLayout container;
    EditText input;
    ListView suggestionList;
    /**
     * Used by both the adapter and the item click handler, so row n of the list is
     * suggestions.get(n).
     */
    List<String> suggestions;
    AutoCompleteListener autoCompleteListener;
    /**
     * Put into the input before the text watcher is attached, so it does not reach onTextChanged.
     */
    String searchText;
    /**
     * Set by show() only when the keyboard is hidden at that moment. The listener removes itself
     * on its first activation, and onDestroy removes it if it never fired.
     */
    NavigationController.VisibilityListener keyboardListener;
    static AutoCompleteFragment instance;

    /**
     * Thrown by the builder when its context is not a NavigationController.
     */
    public static class AutoCompleteHostException extends Exception { }

    /**
     * onTextChanged receives the whole text after each edit. onDismissed receives the input after
     * the fragment has been removed.
     */
    public interface AutoCompleteListener {
        void onTextChanged(String text);
        void onDismissed(EditText input);
    }

    /**
     * Returns the fragment holding the slot, or null.
     */
    public static AutoCompleteFragment getInstance() {
        return instance;
    }

    public void setInput(EditText input) {
        this.input = input;
    }

    /**
     * When the keyboard is already up, the list's bottom margin is set to the keyboard height, for
     * example 800 px, so that its last rows stay above the keyboard. Otherwise the margin is left
     * to the keyboard listener set up in show().
     */
    public void setSuggestionList(ListView suggestionList) {
        this.suggestionList = suggestionList;
        if (this.navigationController.isKeyboardVisible() && suggestionList != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)suggestionList.getLayoutParams();
            layoutParams.bottomMargin = this.navigationController.getKeyboardHeight();
            suggestionList.setLayoutParams(layoutParams);
        }
    }

    public void setContainer(RelativeLayout container) {
        this.container = container;
    }

    /**
     * Needs a non-null list, and suggestionList must already be bound, so it can only run from
     * onCreateView onward. The items are copied into an array for an ArrayAdapter with list_item
     * rows, so the adapter holds its own copy.
     */
    public void setSuggestions(List<String> suggestions) {
        this.suggestions = suggestions;
        String [] items = new String[suggestions.size()];
        suggestions.toArray(items);
        this.suggestionList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_item, items));
    }

    public RelativeLayout getContainer() {
        return this.container;
    }

    public EditText getInput() {
        return this.input;
    }

    @Override
    protected boolean isTranslationEnabled() {
        return false;
    }

    /**
     * Posts a 250 ms slide straight down by the height of presentation_container, so the view
     * leaves through the bottom edge. All cleanup waits for the end of the slide. The fragment is
     * removed and the container hidden before onDismissed gets the input, which still holds the
     * final text.
     */
    public void hideAnimated() {
        final View presentationView = this.navigationController.findViewById(R.id.presentation_container);
        this.container.post(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, presentationView.getHeight());
                animation.setDuration(250);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        getNavigationController().removeFragment(AutoCompleteFragment.this);
                        presentationView.setVisibility(View.INVISIBLE);
                        if (autoCompleteListener != null) {
                            autoCompleteListener.onDismissed(input);
                        }
                        // Cleared after onDismissed, so a builder made inside onDismissed still
                        // sees this fragment and stays empty.
                        if (instance == AutoCompleteFragment.this) {
                            instance = null;
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                container.startAnimation(animation);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A keyboard listener still waiting for the keyboard would keep this fragment.
        this.navigationController.removeVisibilityListener(this.keyboardListener);
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.autocompleted_edit_text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The inflated root itself is the container that slides.
        setContainer((RelativeLayout)view);
        setInput((EditText)view.findViewById(R.id.editText));
        setSuggestionList((ListView)view.findViewById(R.id.listView));
        this.input.setText(this.searchText);

        // Kept final so that the item click handler can detach this same watcher.
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (autoCompleteListener != null) {
                    autoCompleteListener.onTextChanged(s.toString());
                }
            }
        };
        this.input.addTextChangedListener(watcher);

        this.input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action hides the view. Returning false leaves every action
                // unconsumed, so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideAnimated();
                }
                return false;
            }
        });

        // Binds the builder's list, which must not be null here because setSuggestions reads its
        // size.
        setSuggestions(suggestions);
        this.suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                String text = suggestions.get(position);
                // Removed before setText so that picking a suggestion does not fire
                // onTextChanged. The choice reaches the listener only through onDismissed(input).
                input.removeTextChangedListener(watcher);
                input.setText(text);
                getNavigationController().hideKeyboard();
                hideAnimated();
            }
        });
        return view;
    }

    /**
     * When a fragment already holds the slot, the constructor leaves both fields null, the setters
     * do nothing and show() returns null.
     */
    public static class AutoCompleteBuilder {
        NavigationController activity;
        AutoCompleteFragment fragment;

        public AutoCompleteBuilder(Context context) throws AutoCompleteHostException {
            if (!(context instanceof NavigationController)) {
                throw new AutoCompleteHostException();
            }
            if (AutoCompleteFragment.instance != null) {
                return;
            }
            this.activity = (NavigationController)context;
            this.fragment = new AutoCompleteFragment();
            AutoCompleteFragment.instance = this.fragment;
        }

        public AutoCompleteBuilder setListener(AutoCompleteListener listener) {
            if (this.fragment != null) {
                this.fragment.autoCompleteListener = listener;
            }
            return this;
        }

        public AutoCompleteBuilder setSearchText(String text) {
            if (this.fragment != null) {
                this.fragment.searchText = text;
            }
            return this;
        }

        public AutoCompleteBuilder setSuggestions(List<String> suggestions) {
            if (this.fragment != null) {
                this.fragment.suggestions = suggestions;
            }
            return this;
        }

        /**
         * suggestionList is bound only in onCreateView, so the keyboard-visible branch acts only
         * if it is already set. Otherwise setSuggestionList applies the same margin when the view
         * is built.
         */
        public AutoCompleteFragment show() {
            if (this.fragment == null) {
                return null;
            }
            final View presentationView = this.activity.findViewById(R.id.presentation_container);
            presentationView.setVisibility(View.VISIBLE);
            if (this.activity.isKeyboardVisible()) {
                if (this.fragment.suggestionList != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.fragment.suggestionList.getLayoutParams();
                    layoutParams.bottomMargin = this.activity.getKeyboardHeight();
                    this.fragment.suggestionList.setLayoutParams(layoutParams);
                }
            }
            else {
                // The listener is stored in the fragment so that onDestroy can unregister it if
                // the keyboard never appears.
                this.activity.addVisibilityListener(this.fragment.keyboardListener = new NavigationController.VisibilityListener() {
                    @Override
                    public void onDeactivated() { }

                    @Override
                    public void onActivated() {
                        // Unregisters first, so only the first activation adjusts the margin.
                        activity.removeVisibilityListener(this);
                        if (fragment.suggestionList != null) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)fragment.suggestionList.getLayoutParams();
                            layoutParams.bottomMargin = activity.getKeyboardHeight();
                            fragment.suggestionList.setLayoutParams(layoutParams);
                        }
                    }
                });
            }
            this.fragment.setListener(new ViewCreatedListener() {
                @Override
                public void onFragmentViewCreated(BaseFragment fragment, View view) {
                    // The container starts invisible and is shown in onAnimationStart, so it does
                    // not flash in place before the posted slide.
                    AutoCompleteBuilder.this.fragment.getContainer().setVisibility(View.INVISIBLE);
                    AutoCompleteBuilder.this.fragment.getContainer().post(new Runnable() {
                        @Override
                        public void run() {
                            // Starts one container height below its place, for example 1920 px for
                            // a 1920 px tall container, and reaches 0 after 250 ms.
                            TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, presentationView.getHeight(), 0.0f);
                            animation.setDuration(250);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    AutoCompleteBuilder.this.fragment.getContainer().setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Focus and the implicit keyboard request wait for the end of
                                    // the slide.
                                    AutoCompleteBuilder.this.fragment.getInput().requestFocus();
                                    InputMethodManager imm = (InputMethodManager)AutoCompleteBuilder.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(AutoCompleteBuilder.this.fragment.getInput(), InputMethodManager.SHOW_IMPLICIT);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            AutoCompleteBuilder.this.fragment.getContainer().startAnimation(animation);
                        }
                    });
                }
            });
            this.activity.addFragment(this.fragment, R.id.presentation_container);
            return this.fragment;
        }
    }
}
