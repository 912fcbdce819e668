/*
 * Shows a login form for an external subscription. Pressing the login button, or enter in the
 * password field, starts an ExternalAboTask for an abo that BaseApp builds from the two field
 * texts. The task reports back through externalAboTaskStarts, which locks the form behind a
 * blocking view, and externalAboTaskDone, which unlocks it and picks a popup by status. For an
 * INVALID ErasmoExternalAbo, that popup can start a ResetExternalAboTask that reports to this same
 * fragment. A second button opens a password-reminder page in a modal WebViewFragment.
 */
package com.obnomex.epaper.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.WebViewFragment;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.base.HideableKeyboard;
import com.obnomex.epaper.model.ErasmoExternalAbo;
import com.obnomex.epaper.model.ResetExternalAboTask;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ExternalAboTask;
import com.obnomex.p4p.model.ExternalAbo;

/**
 * login form for the external subscription
 */

public class MenuLoginFragment extends BaseFragment implements TextView.OnEditorActionListener,
        View.OnClickListener, ExternalAboTask.ExternalAboTaskListener, HideableKeyboard {

    private EditText mLoginEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;
    private Button mRemindButton;

    /**
     * Subclasses may override this, but the layout must contain the four ids looked up in
     * onCreateView, or the listener calls there throw a NullPointerException.
     */
    protected int getLayoutId() {
        return R.layout.menu_login_fragment;
    }

	/**
	 * When true, onResume focuses the login field and asks for the soft keyboard.
	 */
	protected boolean shouldAutoFocus() {
		return true;
	}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(getLayoutId(), container, false);

        mLoginEditText = (EditText) ret.findViewById(R.id.login_loginEditText);
        mLoginEditText.setOnEditorActionListener(this);

        mPasswordEditText = (EditText) ret.findViewById(R.id.login_passwordEditText);
        mPasswordEditText.setOnEditorActionListener(this);

        mLoginButton = (Button) ret.findViewById(R.id.login_loginBtn);
        mLoginButton.setOnClickListener(this);

        mRemindButton = (Button) ret.findViewById(R.id.login_remindBtn);
        mRemindButton.setOnClickListener(this);
        // GONE also frees the button's layout space; the click listener is attached either way, so
        // only visibility depends on the flag.
        if (BaseApp.get().showForgetPassword()){
            mRemindButton.setVisibility(View.VISIBLE);
        }else{
            mRemindButton.setVisibility(View.GONE);
        }

        return ret;
    }


    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Enter in the password field simulates a tap, so keyboard and button logins take one path
        // through onClick. Returning false leaves the action unconsumed, so the system's default
        // handling still runs.
        if (textView == mLoginEditText) {
            mPasswordEditText.requestFocus(); //press enter in login EditText should go to password input field
        } else if (textView == mPasswordEditText) {
            mLoginButton.performClick();
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        if (view == mLoginButton) {
            // Each tap builds a fresh abo from the current field texts; the event is tracked under
            // the button's label right after the task starts.
            new ExternalAboTask(BaseApp.get().createExternalAbo(mLoginEditText.getText().toString(), mPasswordEditText.getText().toString()), this).execute((Void)null);
            BaseApp.get().getGA().trackEvent("buttonClick", "Anmeldung", mLoginButton.getText().toString(), null);
        } else if (view == mRemindButton) {
			// The server parameter forgottenPWUrl wins; the app-configured URL is used only when
			// that is missing or empty. If both are empty, no page opens, but the click is still
			// tracked.
			String eUrl = null;
			if (App.get().getState() != null && App.get().getState().getMainJSON() != null) {
                eUrl = App.get().getState().getMainJSON().getParameter("forgottenPWUrl");
            }
			if (eUrl == null || eUrl.length() == 0) {
				eUrl = BaseApp.get().getExtAboPasswordRemindUrl();
			}
            if (eUrl != null && eUrl.length() > 0) {
                // The button label becomes the page title; both strings reach the WebViewFragment
                // as arguments.
                Bundle b = new Bundle();
                b.putString("extraTitle", mRemindButton.getText().toString());
                b.putString("extraUrl", eUrl);
                WebViewFragment frg = new WebViewFragment();
                frg.setArguments(b);
                getMainActivity().showModalFragment(frg);
            }
            BaseApp.get().getGA().trackEvent("buttonClick", "Anmeldung", mRemindButton.getText().toString(), null);
        }
    }

    //----------------------
    // login callbacks

    @Override
    public void externalAboTaskStarts(ExternalAbo extAbo) {
        // Disabling the fields and login button blocks a second concurrent login; the remind
        // button stays enabled.
        mPasswordEditText.setEnabled(false);
        mLoginEditText.setEnabled(false);
        mLoginButton.setEnabled(false);
        getMainActivity().showBlockingView();

    }

    @Override
    public void externalAboTaskDone(ExternalAbo.EXT_ABO_STATUS status, final ExternalAbo extAbo) {
        // The task can finish after the fragment is detached; this guard then skips all UI work,
        // including re-enabling the fields.
        if ((getActivity() != null) && isAdded()) {
            getMainActivity().hideBlockingView();
            mPasswordEditText.setEnabled(true);
            mLoginEditText.setEnabled(true);
            mLoginButton.setEnabled(true);

            // onLoggedIn runs only after the user confirms the modal popup, while the successful
            // login is tracked at once.
            if (status == ExternalAbo.EXT_ABO_STATUS.VALID) {
                BaseApp.get().popups().newMsg(R.string.login_success).setModal(true).setNeutralBtn(getString(R.string.ok), new Runnable() {
                    @Override
                    public void run() {
                        onLoggedIn();
                    }
                }).show(getActivity());
                BaseApp.get().getIVW().trackLogin(true);
            } else if (status == ExternalAbo.EXT_ABO_STATUS.INVALID) {
                if (extAbo instanceof ErasmoExternalAbo) {
                    final ErasmoExternalAbo erasmoAbo = ((ErasmoExternalAbo) extAbo);

                    // When sessions can be reset, Cancel logs out and tracks a failed login. Reset
                    // starts a new task with an abo rebuilt from the current fields plus this
                    // abo's access token; its result arrives back in this method.
                    if (erasmoAbo.canResetSessions()) {
                        BaseApp.get().popups().newMsg(R.string.login_session_limit_reached_reset_possible).setModal(true).setNegativeBtn(App.get().getString(R.string.archive_edit_cancel), new Runnable() {
                            @Override
                            public void run() {
                                erasmoAbo.logout();
                                BaseApp.get().getIVW().trackLogin(false);
                            }
                        }).setPositiveBtn(App.get().getString(R.string.login_session_limit_reached_reset), new Runnable() {
                            @Override
                            public void run() {
                                new ResetExternalAboTask(BaseApp.get().createExternalAbo(mLoginEditText.getText().toString(), mPasswordEditText.getText().toString()), MenuLoginFragment.this, erasmoAbo.getAccessToken()).execute((Void)null);
                            }
                        }).show(getActivity());
                    } else if (erasmoAbo.areCredentialsValid()) {
                        // Correct credentials but no reset allowed: the session limit is shown,
                        // and OK only logs the abo out.
                        BaseApp.get().popups().newMsg(R.string.login_session_limit_reached).setModal(true).setNeutralBtn(App.get().getString(R.string.ok), new Runnable() {
                            @Override
                            public void run() {
                                erasmoAbo.logout();
                            }
                        }).show(getActivity());
                        BaseApp.get().getIVW().trackLogin(false);
                    } else {
                        // Without a message from the check, the generic invalid-login text is
                        // shown.
                        String lastErr = extAbo.getLastCheckErrorMsg();
                        if (lastErr == null) {
                            lastErr = getString(R.string.login_invalid);
                        }
                        BaseApp.get().popups().newMsg(lastErr).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
                        BaseApp.get().getIVW().trackLogin(false);
                    }
                } else {
                    // Non-Erasmo abos get the same message fallback, without any session handling.
                    String lastErr = extAbo.getLastCheckErrorMsg();
                    if (lastErr == null) {
                        lastErr = getString(R.string.login_invalid);
                    }
                    BaseApp.get().popups().newMsg(lastErr).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
                    BaseApp.get().getIVW().trackLogin(false);
                }
            } else if (status == ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK) {
				// Other statuses show no popup, though the form was already re-enabled above.
				BaseApp.get().popups().newMsg(R.string.login_failed).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
				BaseApp.get().getIVW().trackLogin(false);
			}
        }
    }

    /**
     * Pops this fragment off the navigation stack first, then hides the menu; subclasses may
     * change what follows a login.
     */
    protected void onLoggedIn() {
        getNavigationFragment().popFragment();
        getMainActivity().hideMenu(true);
    }

    //--------------------
    @Override
    public void hideKeyboard() {
        // Both fields are covered because either may hold focus when the keyboard must go.
        hideKeyboard(mLoginEditText);
        hideKeyboard(mPasswordEditText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the keyboard that onResume may have opened before the fragment leaves the
        // screen.
        hideKeyboard();
    }

    //-----------------------
    // auto-focus

    @Override
    public void onResume() {
        super.onResume();
        if (shouldAutoFocus()) {
            mLoginEditText.requestFocus();
            //show virtual keyboard
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT marks the request as not user-initiated, so the system may decline to
            // show the keyboard.
            imm.showSoftInput(mLoginEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

}
