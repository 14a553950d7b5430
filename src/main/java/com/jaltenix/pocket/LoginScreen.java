/*
 * Login form that prefills the login and password from "credentials" preferences, saves them on
 * each attempt and logs in through AccountManager behind a wait overlay. On success it updates the
 * points label, expands the toolbar and pushes HomeScreen. A request error or a result that is not
 * logged in shows an alert instead. The first view creation with both values stored starts a login
 * automatically. Removing this screen asks AdvertisingManager to show advertising.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.AdvertisingManager;
import com.jaltenix.pocket.api.StatusCallback;

public class LoginScreen extends BaseFragment {
	
	@Override
	protected void onRemoved() {
		super.onRemoved();
		
		AdvertisingManager.getInstance(navigationController).showAdvertising();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.login_screen;
	}

	EditText loginText;
	
	public void setLoginText(EditText loginText) {
		this.loginText = loginText;
	}
	
	SLVButton loginButton;

	public void setLoginButton(SLVButton loginButton) {
		this.loginButton = loginButton;
	}
	
	/**
	 * Credentials are saved before the request, so the typed values prefill the form next time
	 * even if the login fails. The fields are read again inside the overlay callback, when
	 * AccountManager is filled.
	 */
	void login() {
		
		prefs.edit().putString("login", loginText.getText().toString())
			.putString("password", passwordText.getText().toString())
			.commit();
		
		final NavigationController controller = getNavigationController();
		controller.showWaitOverlay(new Runnable() {
			
			@Override
			public void run() {
				
				AccountManager.getInstance().setLogin(loginText.getText().toString());
				AccountManager.getInstance().setPassword(passwordText.getText().toString());
				// Only onResult drives the screen; onResultDetailed does nothing here.
				AccountManager.getInstance().login(new StatusCallback() {
					
					@Override
					public void onResultDetailed(boolean hasError, boolean hasAuthorizationError) {
						
					}
					
					@Override
					public void onResult(final boolean hasError) {
						// The overlay is hidden first, and the alert or the navigation happens in
						// its completion callback.
						controller.hideWaitOverlay(new Runnable() {

							@Override
							public void run() {

								// A request error shows message txt_111, while a completed request
								// without a login shows txt_121. If the alert builder cannot find
								// a host, the result is only logged and nothing is shown.
								if (hasError) {
									AlertDialogFragment.AlertDialogBuilder builder = null;
									try {
										builder = new AlertDialogFragment.AlertDialogBuilder(getActivity());
									} catch (AlertDialogFragment.AlertHostException e) {
										e.printStackTrace();
										return;
									}
									builder.setTitle(Localization.translate("txt_089")).setDescription(Localization.translate("txt_111")).setCancelButton(Localization.translate("txt_142"), null).show();
									return;
								}

								if (!AccountManager.getInstance().isLoggedIn()) {
									AlertDialogFragment.AlertDialogBuilder builder = null;
									try {
										builder = new AlertDialogFragment.AlertDialogBuilder(getActivity());
									} catch (AlertDialogFragment.AlertHostException e) {
										e.printStackTrace();
										return;
									}
									builder.setTitle(Localization.translate("txt_089")).setDescription(Localization.translate("txt_121")).setCancelButton(Localization.translate("txt_142"), null).show();
									return;
								}
								
								
								// Points are taken from AccountManager after login, so the
								// navigation bar shows the account balance before HomeScreen
								// appears.
								controller.getNavigationBarController().getPointsTextView().setText("" + AccountManager.getInstance().getAvailablePoints());
								controller.getToolbarController().setExpanded(true);
								controller.pushFragmentIfIdle(new HomeScreen());
							}
						});
					}
				});
			}
		});
	}
	
	EditText passwordText;
	
	public void setPasswordText(EditText passwordText) {
		this.passwordText = passwordText;
	}
	
	SLVButton forgottenPasswordButton;
	
	public void setForgottenPasswordButton(SLVButton forgottenPasswordButton) {
		this.forgottenPasswordButton = forgottenPasswordButton;
	}
	
	void openForgottenPassword() {
		getNavigationController().pushFragmentIfIdle(new ForgottenPasswordScreen());
	}
	
	SLVButton signUpButton;
	
	public void setSignUpButton(SLVButton signUpButton) {
		this.signUpButton = signUpButton;
	}
	
	void openClassicScreen() {
		// The mode is set statically before the fragment is created, so the new SignUpFragment
		// opens in Classic mode.
		SignUpFragment.setDefaultMode(SignUpFragment.SignUpMode.Classic);
		getNavigationController().pushFragmentIfIdle(new SignUpFragment());
	}

	SharedPreferences prefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AccountManager.getInstance().sendScreen("Connexion");
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		setLoginText((EditText) view.findViewById(R.id.loginText));
		setPasswordText((EditText) view.findViewById(R.id.passwordText));

		setLoginButton((SLVButton) view.findViewById(R.id.loginButton));
		setForgottenPasswordButton((SLVButton) view.findViewById(R.id.forgottenPasswordButton));
		setSignUpButton((SLVButton) view.findViewById(R.id.signUpButton));
                               
        // prefs is null only before this instance's first onCreateView, so a recreated view does
        // not repeat the automatic login.
        final boolean firstTime = prefs == null;
        prefs = getActivity().getSharedPreferences("credentials", Context.MODE_PRIVATE);
        String login = prefs.getString("login", null);
        String password = prefs.getString("password", null);
        
        if (login != null) {
        	loginText.setText(login);
        }
        
        if (password != null) {
        	passwordText.setText(password);
        }

		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				login();
			}
		});
		
		forgottenPasswordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openForgottenPassword();
			}
		});
		
		signUpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openClassicScreen();
			}
		});

		// Auto-login needs both stored values and only happens the first time the view is built.
		if (firstTime && login != null && password != null) {
			login();	
		}
		
		return view;
	}	
}
