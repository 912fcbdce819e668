package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.InAppMessageDialogFragment;
import com.obnomex.uilib.P4PPopupRatingManager;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Basis-Activity der App: meldet sich bei App als aktuelle Activity an, zeigt die Init-Meldungen,
 * die Inapp- und Hello-Messages und die Popups fuer aktualisierte Ausgaben.
 */
public class P4PActivity extends AppCompatActivity implements ProgressDialogProvider {

    public static final String INAPP_MESSAGE_DIALOG_TAG = "InAppMessageDialog";
    public static final String HELLO_MESSAGE_DIALOG_TAG = "HelloMessageDialog";

    /**
     * true: the next INIT_OK_CACHED shows the "loaded from cache" message (set again by App after an online init)
     */
    public static boolean mShouldShowLoadedFromCacheMsg = true;

    private boolean mIsResumed = false;
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mBlockingProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.get().setActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlobalAppMonitor.componentStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        // Registered again on resume, so the activity in front is always the current one.
        App.get().setActivity(this);
        if (P4PPopupRatingManager.get() != null)
            P4PPopupRatingManager.get().onApplicationResume(this);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so isResumedAux() is false during the pause.
        mIsResumed = false;
        if (P4PPopupRatingManager.get() != null)
            P4PPopupRatingManager.get().onApplicationPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.componentStop(this);
    }

    @Override
    protected void onDestroy() {
        // Cleared only if this activity is still current, so an older activity being destroyed
        // never unregisters a newer one.
        if (App.get().getCurrActivity() == this)
            App.get().setActivity(null);
        super.onDestroy();
    }

    /**
     * @return true between onResume and onPause
     */
    public boolean isResumedAux() {
        return mIsResumed;
    }

    public void runOnUIThreadDelayed(Runnable runnable, long delayMillis) {
        mUiHandler.postDelayed(runnable, delayMillis);
    }

    public int getScreenHeightPx() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public int getScreenWidthPx() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Called by App after each init (also from the background); override to react on the new state.
     *
     * @param state
     */
    public void fireOnApplicationInitDone(AppState state) {
    }

    //--------------------------------- init messages

    public void handleINIT_ERROR() {
        showInitRetryDialog(R.string.p4pact_initErrorMsg);
    }

    public void handleINIT_ERROR_NO_NETWORK() {
        showInitRetryDialog(R.string.p4pact_initNoNetworkMsg);
    }

    public void handleINIT_ERROR_AMAZON_ENV_MISSING() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.p4pact_initErrorTitle);
        builder.setMessage(R.string.p4pact_initAmazonEnvMissingMsg);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        showOnUiThread(builder);
    }

    public void handleINIT_OK_CACHED() {
        // Only the first cached init after the flag was set shows the message.
        if (!mShouldShowLoadedFromCacheMsg)
            return;
        mShouldShowLoadedFromCacheMsg = false;
        showMsgOkDialog(0, R.string.p4pact_loadedFromCacheMsg, 0, null);
    }

    // retry starts the init again, close ends the activity
    private void showInitRetryDialog(int msgResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.p4pact_initErrorTitle);
        builder.setMessage(msgResId);
        // Not cancelable: the user must retry the init or close the activity.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.p4pact_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.get().initApp(true);
            }
        });
        builder.setNegativeButton(R.string.p4pact_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        showOnUiThread(builder);
    }

    /**
     * Not cancelable dialog: the app can only be used after the update.
     *
     * @param title      null for the default title
     * @param updateText
     * @param storeUrl   opened by the update button, may be null
     */
    public void launchForcedUpdateDialog(String title, String updateText, final String storeUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null)
            builder.setTitle(title);
        else
            builder.setTitle(R.string.p4pact_forcedUpdateTitle);
        builder.setMessage(updateText);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.p4pact_forcedUpdateBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // With an empty or null store URL the activity simply finishes. If starting
                    // the store fails, it still finishes.
                    if (storeUrl != null && storeUrl.length() > 0)
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                } catch (Throwable e) {
                }
                finish();
            }
        });
        showOnUiThread(builder);
    }

    //--------------------------------- simple dialogs

    /**
     * @param titleResId 0 for no title
     * @param msgResId
     * @param okResId    0 for the default OK text
     * @param listener   may be null
     */
    public void showMsgOkDialog(int titleResId, int msgResId, int okResId, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (titleResId != 0)
            builder.setTitle(titleResId);
        builder.setMessage(msgResId);
        builder.setPositiveButton(okResId != 0 ? okResId : android.R.string.ok, listener);
        showOnUiThread(builder);
    }

    /**
     * @param title    null for the default title
     * @param msg
     * @param okText   null for the default OK text
     * @param listener may be null
     */
    public void showMsgInsufficientDiskSpaceDialog(String title, String msg, String okText,
                                                   DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null)
            builder.setTitle(title);
        else
            builder.setTitle(R.string.p4pact_insufficientDiskSpaceTitle);
        builder.setMessage(msg);
        if (okText != null)
            builder.setPositiveButton(okText, listener);
        else
            builder.setPositiveButton(android.R.string.ok, listener);
        showOnUiThread(builder);
    }

    // the dialogs may be asked for from the init's thread; none is shown by a finishing activity
    private void showOnUiThread(final AlertDialog.Builder builder) {
        // The builder may come from the init's background thread. The dialog is always shown on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    builder.show();
            }
        });
    }

    @Override
    public void showBlockingProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // At most one blocking dialog at a time; repeated calls while one is up are
                // ignored.
                if (isFinishing() || mBlockingProgressDialog != null)
                    return;
                mBlockingProgressDialog = new ProgressDialog(P4PActivity.this);
                mBlockingProgressDialog.setMessage(getString(R.string.p4pact_pleaseWait));
                mBlockingProgressDialog.setCancelable(false);
                mBlockingProgressDialog.show();
            }
        });
    }

    @Override
    public void hideBlockingProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismiss errors are ignored and the field is cleared anyway, so the next show
                // works.
                try {
                    if (mBlockingProgressDialog != null)
                        mBlockingProgressDialog.dismiss();
                } catch (Throwable e) {
                }
                mBlockingProgressDialog = null;
            }
        });
    }

    //--------------------------------- inapp and hello messages

    /**
     * Shows the pending inapp messages of InappMsgService.
     *
     * @param container the dialog is placed in this container; null: C.INAPP_MESSAGE_CONTAINER_ID or a dialog
     */
    public void layoutShowNewInappMessages(final ViewGroup container) {
        try {
            // A layout of 0 turns the in-app messages off.
            if (C.INAPP_MESSAGE_DIALOG_LAYOUT == 0 || isFinishing())
                return;
            // While a dialog with this tag exists, no second one is added.
            if (getSupportFragmentManager().findFragmentByTag(INAPP_MESSAGE_DIALOG_TAG) != null)
                return;
            List<InappMessage> msgs = new ArrayList<InappMessage>();
            for (InappMessage msg : InappMsgService.get().getPendingMessages())
                if (!InappMessage.TYPE_COUPON.equals(msg.getType())) // shown once InappMessageCouponTask made it HTML
                    msgs.add(msg);
            if (msgs.size() == 0)
                return;

            final Bundle args = new Bundle();
            args.putInt("dialogLayoutResId", C.INAPP_MESSAGE_DIALOG_LAYOUT);
            // Copied into an ArrayList because the bundle takes only that list type.
            args.putParcelableArrayList("pendingMessages", new ArrayList<InappMessage>(msgs));
            // after the hello message fireAppInit shows next: the in-app messages stay on top of it
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showMessageDialog(args, container, C.INAPP_MESSAGE_CONTAINER_ID, INAPP_MESSAGE_DIALOG_TAG);
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * Shows the hello, update and EOL messages of the main JSON that were not shown yet.
     *
     * @param container the dialog is placed in this container; null: C.HELLO_MESSAGE_CONTAINER_ID or a dialog
     */
    public void layoutShowNewHelloMessages(ViewGroup container) {
        try {
            if (C.HELLO_MESSAGE_DIALOG_LAYOUT == 0 || isFinishing())
                return;
            if (getSupportFragmentManager().findFragmentByTag(HELLO_MESSAGE_DIALOG_TAG) != null)
                return;
            AppState state = App.get().getState();
            if (state == null || state.getMainJSON() == null || state.getMainJSON().getHelloMessageObject() == null)
                return;

            HelloMessage hello = state.getMainJSON().getHelloMessageObject();
            String helloMsg = hello.shouldShowNormalMessage() ? hello.getNormalMessage() : null;
            String updateMsg = hello.shouldShowUpdateMessage() ? hello.getUpdateMessage() : null;
            String eolMsg = hello.shouldShowEolMessage() ? hello.getEolMessage() : null;
            // Returns before anything is marked as shown.
            if (helloMsg == null && updateMsg == null && eolMsg == null)
                return;

            Bundle args = new Bundle();
            args.putInt("dialogLayoutResId", C.HELLO_MESSAGE_DIALOG_LAYOUT);
            args.putString("helloMessageString", helloMsg);
            args.putString("updateMessageString", updateMsg);
            args.putString("eolMessageString", eolMsg);
            showMessageDialog(args, container, C.HELLO_MESSAGE_CONTAINER_ID, HELLO_MESSAGE_DIALOG_TAG);

            // Marked as shown only after showMessageDialog returned. If it throws, the messages
            // stay pending for the next call.
            if (helloMsg != null)
                hello.setNormalMessageShowed();
            if (updateMsg != null)
                hello.setUpdateMessageShowed();
            if (eolMsg != null)
                hello.setEolMessageShowed();
        } catch (Throwable e) {
        }
    }

    private void showMessageDialog(Bundle args, ViewGroup container, int defaultContainerId, String tag) {
        InAppMessageDialogFragment dialog = new InAppMessageDialogFragment();
        dialog.setArguments(args);

        int containerId = container != null ? container.getId() : defaultContainerId;
        // The container is used only if its ID is valid and present in this layout. Otherwise the
        // fragment shows as a dialog.
        if (containerId != 0 && containerId != ViewGroup.NO_ID && findViewById(containerId) != null) {
            // Commits even after the state was saved; the fragment can then be lost on restore.
            getSupportFragmentManager().beginTransaction().add(containerId, dialog, tag).commitAllowingStateLoss();
        } else {
            dialog.show(getSupportFragmentManager(), tag);
        }
    }

    //--------------------------------- issue update popup

    /**
     * Asks whether an updated issue (new version on the server) shall be downloaded again.
     * The buttons call fragment.issueUpdatePopupOnUpdate or fragment.issueUpdatePopupOnOpen.
     *
     * @return true if the popup is shown, false if the issue has no update
     */
    public boolean issueUpdatePopupShow(final P4PFragment fragment, final PdfDocument pdf, final Object data) {
        // Returns false with no archive, or when the issue is not archived or not updated.
        if (pdf == null || App.get().archive() == null)
            return false;
        PdfDocumentArchived archived = App.get().archive().getArchivedDoc(pdf);
        if (archived == null || !archived.isUpdated())
            return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.p4pact_issueUpdateTitle);
        builder.setMessage(R.string.p4pact_issueUpdateMsg);
        builder.setPositiveButton(R.string.p4pact_issueUpdateUpdateBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a fragment the activity's own handlers run.
                if (fragment != null)
                    fragment.issueUpdatePopupOnUpdate(pdf, data);
                else
                    issueUpdatePopupOnUpdate(pdf, data);
            }
        });
        builder.setNegativeButton(R.string.p4pact_issueUpdateOpenBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (fragment != null)
                    fragment.issueUpdatePopupOnOpen(pdf, data);
                else
                    issueUpdatePopupOnOpen(pdf, data);
            }
        });
        // Shown directly, so this must be called on the UI thread.
        builder.show();
        return true;
    }

    /**
     * The user keeps the downloaded version: the update is marked as done.
     */
    public void issueUpdatePopupOnOpen(final PdfDocument pdf, Object data) {
        markIssueUpdateDone(pdf);
    }

    /**
     * The user wants the new version: the downloaded files are removed and the issue is downloaded again.
     */
    public void issueUpdatePopupOnUpdate(final PdfDocument pdf, Object data) {
        // Marked done before the files are removed and the download starts.
        markIssueUpdateDone(pdf);
        try {
            App.get().getZipDirForDoc(pdf).delete();
        } catch (Throwable e) {
        }
        App.get().downloadDoc(pdf);
    }

    // the archive keeps the new version of the document, so it no longer counts as updated
    private void markIssueUpdateDone(PdfDocument pdf) {
        try {
            App.get().archive().addDocument(pdf, true);
            App.get().archive().save();
        } catch (Throwable e) {
        }
    }
}
