/*
 * Login screen for the manager area. When a manager cookie is already stored, onCreate opens
 * SpiderEntryWebActivity straight away; otherwise onCreateView wires up the form. Typing in either
 * field re-runs checkEnableLogin through the TextWatcher callbacks, and the login button calls
 * loginUser. loginUser posts the credentials and, on success, saves the returned Set-Cookie value
 * through prefsHelper before opening the web activity. That saved value is what later onCreate
 * calls check, so a successful login skips this screen from then on. The forgot-password flow can
 * be reached from its label and from either failure dialog.
 */
package com.drasavel.storage.spiderentry;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.google.android.material.snackbar.Snackbar;
import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.R;
import com.drasavel.storage.fragments.BaseFragment;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.FragmentLogicHelper;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * Login page.
 */
public class SpiderEntryLoginFragment extends BaseFragment implements TextWatcher {

	private static final String TAG = "LoginFragment";
	private EditText emailField;
	private EditText passwordField;
	private Button loginButton;
	private ImageView logoView;
	private TextView forgotLabel;
	private ConstraintLayout constraintLayout;
	private TextView versionLabel;
	FragmentLogicHelper fragmentLogicHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getManagerCookie defaults to an empty string, so a fresh install fails the length test
		// and stays on the form. Only a value stored by a past successful login makes this screen
		// launch the web activity at once.
		String cookie = prefsHelper.getManagerCookie();
		fragmentLogicHelper = new FragmentLogicHelper(prefsHelper);
		if(cookie != null && cookie.length() > 0) {
			showWebActiviy();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.spiderentry_login_fragment, container, false);
		activityCallback.setActionBarTitle(null, false);
		emailField = view.findViewById(R.id.email);
		passwordField = view.findViewById(R.id.password);
		loginButton = view.findViewById(R.id.login);
		logoView = view.findViewById(R.id.logo);
		forgotLabel = view.findViewById(R.id.forgot);
		constraintLayout = view.findViewById(R.id.constraintLayout);
		versionLabel = view.findViewById(R.id.version);
		loginButton.setOnClickListener(onLoginClickListener());
		forgotLabel.setOnClickListener(onForgotClickedListener());
		// The fragment is itself the TextWatcher for both fields, so an edit in either one reaches
		// onTextChanged and re-checks the button state.
		emailField.addTextChangedListener(this);
		passwordField.addTextChangedListener(this);
		// Returning false leaves the Done action unconsumed, so the editor's default handling
		// still runs after the logo is shown again.
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					logoView.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});

		// This runs on every global layout pass of the view tree, so the logo follows the keyboard
		// each time it opens or closes.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			public void onGlobalLayout()
			{
				Rect r = new Rect();
				view.getWindowVisibleDisplayFrame(r);
				int screenHeight = view.getRootView().getHeight();

				// r.bottom is the position above soft keypad or device button.
				// if keypad is shown, the r.bottom is smaller than that before.
				int keypadHeight = screenHeight - r.bottom;

				Log.d(TAG, "keypadHeight = " + keypadHeight);

				// The 15% threshold separates a keyboard from a navigation bar. With a root height
				// of 2000, r.bottom of 1200 gives 800 > 300, so the logo hides. A 100-pixel bar
				// gives 100 < 300, so the logo stays.
				if (keypadHeight > screenHeight * 0.15) {
					// keyboard is opened
					logoView.setVisibility(View.GONE);
				}
				else {
					logoView.setVisibility(View.VISIBLE);
					// keyboard is closed
				}
			}
		});
		// Gives "2022.1(8705)".
		versionLabel.setText(String.format("%s(%s)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
		return view;
	}

	private View.OnClickListener onForgotClickedListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showForgotPassword();
			}
		};
	}

	private View.OnClickListener onLoginClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginUser();
			}
		};
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		checkEnableLogin();
	}

	@Override
	public void afterTextChanged(Editable editable) {

	}

	/**
	 * Both values are trimmed before sending, so leading or trailing spaces in the password are
	 * dropped. The spinner is shown before the request and dismissed in both callbacks.
	 */
	private void loginUser() {
		final String email = emailField.getText().toString().trim();
		final String password = passwordField.getText().toString().trim();
		final ProgressDialog spinner = new ProgressDialog(getActivity());
		spinner.setMessage(getString(R.string.logging_in));
		spinner.show();

		Map<String, String> params = new HashMap<>();
		params.put("email", email);
		params.put("password", password);


		// The body carries the two form parameters built above. The reply is taken as a raw OkHttp
		// Response so that its headers can be read.
		AndroidNetworking.post("https://api.storageapp.example/api/v1/managers/login.json")
				.addHeaders("Content-Type", "application/json")
				.addHeaders("api-key", "YOUR_MANAGER_API_KEY")
				.addBodyParameter(params)
				.build()
				.getAsOkHttpResponse(new OkHttpResponseListener() {
					@Override
					public void onResponse(Response response) {
						// Success needs both a 2xx status and a Set-Cookie header. A 2xx reply
						// without the header falls to the same invalid email or password dialog as
						// a rejected login.
						final String cookie = response.headers().get("Set-Cookie");
						spinner.dismiss();
						if (response.isSuccessful() && cookie != null) {
							// Storing the cookie here is what lets onCreate skip the form on later
							// launches.
							prefsHelper.setManagersCookie(cookie);
							// Clearing the fields fires onTextChanged, so the login button turns
							// disabled again before the web activity opens.
							emailField.setText(null);
							passwordField.setText(null);
							showWebActiviy();
						} else {
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.app_name)
									.setMessage(R.string.invaild_email_password)
									.setNegativeButton(R.string.dismiss, null)
									.setPositiveButton(R.string.forgot_password, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											showForgotPassword();
										}
									})
									.show();
						}
					}
					@Override
					public void onError(ANError anError) {
						spinner.dismiss();
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.app_name)
								.setMessage(R.string.invaild_email_password)
								.setNegativeButton(R.string.dismiss, null)
								.setPositiveButton(R.string.forgot_password, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showForgotPassword();
									}
								})
								.show();
					}
				});
	}

	private void showWebActiviy() {
		startActivity(SpiderEntryWebActivity.createIntent(getActivity()));
	}

	/**
	 * The typed email is sent as is, without trimming. Boolean.TRUE.equals treats a null result as
	 * failure, so only an explicit true shows the success message.
	 */
	private void showForgotPassword() {
		final EditText edittext = new EditText(getActivity());
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.forgot_password)
				.setMessage(R.string.enter_email_reset)
				.setView(edittext)
				.setNegativeButton(R.string.dismiss, null)
				.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApiService.forgotPassword(edittext.getText().toString(), null, (result, error) -> {
							Snackbar.make(getView(), Boolean.TRUE.equals(result) ? R.string.reset_password_success : R.string.reset_password_failed, Snackbar.LENGTH_LONG).show();
						});
					}
				})
				.show();
	}

	private void checkEnableLogin() {
		// This checks the raw text, so a field holding only spaces counts as filled even though
		// loginUser trims it away.
		loginButton.setEnabled(!TextUtils.isEmpty(emailField.getText()) && !TextUtils.isEmpty(passwordField.getText()));
	}
}
