/*
 * Gives full-screen layers one back behaviour whether they are shown as a dialog or inside a
 * NavigationFragment. A back key in the dialog is first offered to handleBackPressed; the layout's
 * back button skips that step. Both then pop the enclosing NavigationFragment, or dismiss the
 * dialog when there is none. onViewCreated wires the optional title and back views, whose text and
 * visibility subclasses set through getTitle and updateBackButton.
 */
package com.obnomex.epaper.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;

/**
 * Base of full screen layers (web pages ...): shown as modal dialog or pushed into a NavigationFragment.
 * Layouts may hold a title (dialog_titleTextView) and a back button (dialog_backBtn).
 */
public class BaseDialogFragment extends DialogFragment {

    protected TextView mTitleTextView;
    protected View mBackButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because it must be in place before onCreateDialog builds
        // the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_ModalDialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Keys other than back go on to the default handling.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // Both the down and the up of back are consumed, but only the up acts, so one
                // press pops or dismisses once; a subclass whose handleBackPressed returns true
                // keeps the layer open.
                if (event.getAction() == KeyEvent.ACTION_UP && !handleBackPressed()) {
                    onBackButtonClicked();
                }
                return true;
            }
        });
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitleTextView = view.findViewById(R.id.dialog_titleTextView);
        mBackButton = view.findViewById(R.id.dialog_backBtn);
        if (mBackButton != null) {
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackButtonClicked();
                }
            });
        }
        // When getTitle returns null, the layout's own text stays.
        if (mTitleTextView != null && getTitle() != null) {
            mTitleTextView.setText(getTitle());
        }
        updateBackButton();
    }

    public MainActivity getMainActivity() {
        return BaseFragment.mainActivityOf(this);
    }

    /**
     * the NavigationFragment holding this fragment in its back stack, or null (shown as dialog)
     */
    public NavigationFragment getNavigationFragment() {
        return BaseFragment.navigationFragmentOf(this);
    }

    /**
     * Inside a NavigationFragment the layer is popped rather than dismissed.
     */
    protected void onBackButtonClicked() {
        if (getNavigationFragment() != null) {
            getNavigationFragment().popFragment();
        } else {
            dismiss();
        }
    }

    public boolean canHandleBackPressed() {
        return false;
    }

    public boolean handleBackPressed() {
        return false;
    }

    protected void updateBackButton() {
        // The base shows the button whenever the layout has one; subclasses can override this to
        // change that.
        if (mBackButton != null) {
            mBackButton.setVisibility(View.VISIBLE);
        }
    }

    protected String getTitle() {
        return null;
    }
}
