package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.PositionableDialogFragment;

/**
 * Base of the filter popups of {@link TMGSFilterController}: edits a copy of the filter given in
 * {@link TMGSFilterController#ARG_FILTER_OBJ}; on closing it posts the event named in
 * {@link TMGSFilterController#ARG_FILTER_POPUP_CLOSE_EVENT} with the new filter, or with null if nothing changed.
 */
public abstract class TMGSBaseFilterFragment extends PositionableDialogFragment {

    protected TMGSFilter.Builder mNewFilterBuilder;
    protected String mCloseEvent;

    @Override
    public boolean isSmartphone() {
        return getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set. Without a filter, editing starts from an empty builder.
        Bundle args = getArguments();
        TMGSFilter filter = args.getParcelable(TMGSFilterController.ARG_FILTER_OBJ);
        mNewFilterBuilder = filter != null ? new TMGSFilter.Builder(filter) : new TMGSFilter.Builder();
        mCloseEvent = args.getString(TMGSFilterController.ARG_FILTER_POPUP_CLOSE_EVENT);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // The event name is cleared after posting, so each popup posts its close event at most
        // once even if onDismiss runs again.
        if (mCloseEvent != null) {
            EV.post(mCloseEvent, mNewFilterBuilder != null && mNewFilterBuilder.didChange() ? mNewFilterBuilder.build() : null);
            mCloseEvent = null;
        }
    }
}
