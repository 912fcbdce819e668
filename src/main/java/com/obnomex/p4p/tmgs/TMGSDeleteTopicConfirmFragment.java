/*
 * A dialog that asks the user to confirm deleting the topic whose id arrives in the
 * ARG_DELETED_TOPIC_GS_ID argument. Tapping delete while the network is available hides the button
 * and asks TMGSManager to unset that topic. The dialog closes itself when an
 * EV_TOPIC_FOLDERS_UPDATED event arrives.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.PositionableDialogFragment;

public class TMGSDeleteTopicConfirmFragment extends PositionableDialogFragment implements View.OnClickListener, EvReceiver {
    public static final String FRAGMENT_TAG = "TMGSDeleteTopicConfirmFragment";
    public static final String ARG_DELETED_TOPIC_GS_ID = "DELETED_TOPIC_GS_ID";

    protected View mDeleteConfirmBtn;
    protected String mDeletedTopicGsId;

    @Override
    public boolean isSmartphone() {
        // The layout choice comes from a boolean resource, so it follows the configuration
        // qualifiers of the current device.
        return getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    /**
     * Gets the value of {@link #ARG_DELETED_TOPIC_GS_ID} to decide which topic is to be deleted.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires that the fragment was created with an arguments Bundle.
        mDeletedTopicGsId = getArguments().getString(ARG_DELETED_TOPIC_GS_ID);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.p4p_tmgs_delete_topic_confirm_popup, container, false);

        mDeleteConfirmBtn = rootView.findViewById(R.id.tmgs_delete_btn);
        mDeleteConfirmBtn.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        EV.register("EV_TOPIC_FOLDERS_UPDATED", this);
    }

    @Override
    public void onClick(View view) {
        if (view == mDeleteConfirmBtn) {
            // Without network the button stays visible so the user can try again; hiding it after
            // the request prevents a second tap while the deletion is pending.
            if (!TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) {
                mDeleteConfirmBtn.setVisibility(View.INVISIBLE);
                TMGSManager.get().unsetTopicByGsId(mDeletedTopicGsId);
            }
        }
    }

    @Override
    public boolean uiEvent(String type, Object o) {
        if (!canHandleUIEvent()) {
            return false;
        }
        // Any topic-folders update closes the dialog, not only the one caused by this deletion.
        if (type.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            // topic folders were updated, close this dialog
            dismiss();
        }
        return true;
    }
}
