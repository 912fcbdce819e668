/*
 * Shows the download dialog with a progress bar, a percentage text and a cancel label, and
 * forwards its lifecycle to the single OnProgressDialogListeners set on it. onStart is forwarded
 * only once the view has been inflated, every onPause is forwarded, and a tap on the cancel label
 * becomes onCancel. The setters do nothing while the view does not exist.
 */
package de.sollazo.weekliwebwidgets.download;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.sollazo.weekliwebwidgets.R;

public class WISProgressDialogFragment extends DialogFragment {

    public final String PB_DIALOG_TAG = "pbDialog";
    private ProgressBar pbImgDownload;
    private TextView tvProgress;
    private OnProgressDialogListeners onFragmentListeners;

    public interface OnProgressDialogListeners {
        void onStart();
        void onPause();
        void onCancel();
    }

    public static WISProgressDialogFragment newInstance(){
        return new WISProgressDialogFragment();
    }

    public WISProgressDialogFragment(){

    }

    public ProgressBar getProgressBar(){
        return pbImgDownload;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_progress_dialog,
                container, false);

        // The title is removed and outside taps are ignored, so only the cancel label ends the
        // download early.
        Dialog dialog=getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        pbImgDownload = (ProgressBar) view.findViewById(R.id.pbImgDownload);
        tvProgress = view.findViewById(R.id.tvDownloadProgress);
        TextView tvProgressCancel = view.findViewById(R.id.tvDownloadCancel);
        tvProgressCancel.setOnClickListener(
                view1 -> {
                    if(onFragmentListeners != null){
                        onFragmentListeners.onCancel();
                    }
                });
        return view;
    }

    @Override
    public void onPause() {
        // Every pause is forwarded, including the one caused by dismissing the dialog, so the
        // owner must tell them apart.
        if(onFragmentListeners != null){
            onFragmentListeners.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // tvProgress is assigned in onCreateView, so the owner's onStart runs only once the views
        // exist and setMax and setProgressText take effect.
        if((tvProgress != null) && (onFragmentListeners != null)){
            onFragmentListeners.onStart();
        }
    }

    public void setMax(int max){
        if(pbImgDownload == null){
            return;
        }
        pbImgDownload.setMax(max);
    }
    public void setOnFragmentListeners(OnProgressDialogListeners onFragmentListeners){
        this.onFragmentListeners = onFragmentListeners;
    }

    public void setProgress(int progress) {
        if(pbImgDownload == null){
            return;
        }
        pbImgDownload.setProgress(progress);
    }

    public void setProgressText(int progress) {
        if (tvProgress != null){
            // Formats the number through the download_percentage string resource.
            tvProgress.setText(getString(R.string.download_percentage, progress));
        }
    }
}
