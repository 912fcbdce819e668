package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4plib.R;

/**
 * Info layer shown after the first search (a dialog on tablets, a full screen layer on smartphones)
 */
public class TMGSSearchInfoDialogFragment extends P4PDialogFragment {

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.p4p_tmgs_search_info_popup, container, false);
        addDismissBtn(rootView, R.id.tmgs_search_info_close_btn);
        return rootView;
    }
}
