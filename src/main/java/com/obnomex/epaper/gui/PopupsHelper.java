/*
 * Builds and shows alert dialogs, snackbars and popup windows tied to a view, plus short and long
 * toasts, always switching to the activity's UI thread and printing any exception instead of
 * throwing it. The factory methods return inner builder objects whose setters hand back the same
 * instance, so calls can be chained. Each builder's show method builds its platform object on
 * first use, caches it and reuses it on later calls. MsgPopup sends each button click either to a
 * Runnable or to an EV.post event, and can dismiss itself after a timeout. AnchoredPopup measures
 * its content view against the display size, and optionally against an anchor's position, before
 * wrapping it in a focusable PopupWindow.
 */
package com.obnomex.epaper.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.obnomex.epaper.R;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;

/**
 * Helps showing different types of popups
 */
public class PopupsHelper {

    public MsgPopup newMsg(CharSequence msg) {
        return new MsgPopup(msg);
    }

    /**
     * The string is looked up through App.get() at creation time, so the message text is fixed
     * before show is called.
     */
    public MsgPopup newMsg(int msgResId) {
        return new MsgPopup(App.get().getString(msgResId));
    }

    public SnackbarPopup newSnackbar(CharSequence msg) {
        return new SnackbarPopup(msg);
    }

    /**
     * The names shift here: width and height become the popup's maximum size, and minTopMargin
     * becomes its vertical margin.
     */
    public AnchoredPopup windowPopup(View view, int width, int height, int minTopMargin, int horizontalMargin) {
        return new AnchoredPopup(view, width, height, minTopMargin, horizontalMargin);
    }

    public void toastShort(final Activity activity, int msgResId) {
        toastShort(activity, App.get().getString(msgResId));
    }

    /**
     * Posting through runOnUiThread lets callers use this from any thread. Exceptions from Toast
     * are printed and swallowed, so a failing toast never reaches the caller.
     */
    public void toastShort(final Activity activity, final CharSequence msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void toastLong(final Activity activity, int msgResId) {
        toastLong(activity, App.get().getString(msgResId));
    }

    /**
     * Behaves like toastShort but uses Toast.LENGTH_LONG.
     */
    public void toastLong(final Activity activity, final CharSequence msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Snackbar builder: root view and duration must be set before the first show, because show
     * creates the Snackbar once and then reuses it.
     */
    public class SnackbarPopup {
        protected Snackbar mSnackbar;
        protected View mRootView;
        protected CharSequence mText;
        /**
         * -1 matches Snackbar.LENGTH_SHORT, which is the default duration.
         */
        protected int mDuration = -1;

        public SnackbarPopup(CharSequence text) {
            mText = text;
        }

        /**
         * If no root view was supplied, this falls back to the activity's content frame
         * (android.R.id.content) as the parent Snackbar searches from.
         */
        protected Snackbar build(Activity activity) {
            if (mRootView == null) {
                mRootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            }
            return Snackbar.make(mRootView, mText, mDuration);
        }

        /**
         * Stores the top of the given view's hierarchy, not the view itself. Passing null keeps
         * the current root or the content-frame fallback.
         */
        public SnackbarPopup rootView(View rootView) {
            if (rootView != null) {
                mRootView = rootView.getRootView();
            }
            return this;
        }

        public SnackbarPopup duration(int duration) {
            mDuration = duration;
            return this;
        }

        /**
         * The Snackbar is created on the UI thread on the first call only. Later calls show the
         * same instance again.
         */
        public void show(final Activity activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mSnackbar == null) {
                            mSnackbar = build(activity);
                        }
                        if (mSnackbar != null) {
                            mSnackbar.show();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Chainable AlertDialog builder. It implements Runnable so the popup itself can be posted as
     * the delayed timeout task that dismisses the dialog.
     */
    public class MsgPopup implements Runnable {
        protected boolean mModal = false;
        protected CharSequence mMsg, mTitle;
        protected CharSequence mPositiveBtn, mNeutralBtn, mNegativeBtn;
        protected Runnable mPositiveBtnAction, mNeutralBtnAction, mNegativeBtnAction;
        protected String mPositiveBtnEventName, mNeutralBtnEventName, mNegativeBtnEventName;
        protected Object mPositiveBtnEventData, mNeutralBtnEventData, mNegativeBtnEventData;
        protected AlertDialog mAlertDialog;
        /**
         * Values of zero or less mean the dialog is never dismissed automatically.
         */
        protected int mTimeoutMs = 0;

        public MsgPopup(CharSequence msg) {
            mMsg = msg;
        }

        public MsgPopup setModal(boolean value) {
            mModal = value;
            return this;
        }

        public MsgPopup setMsg(CharSequence value) {
            mMsg = value;
            return this;
        }

        public MsgPopup setTitle(CharSequence value) {
            mTitle = value;
            return this;
        }

        public MsgPopup setTitle(int titleResId) {
            return setTitle(App.get().getText(titleResId));
        }

        /**
         * Setting a Runnable clears any event configured for the same button, so each button has
         * at most one click behaviour and the last setter called wins. The neutral and negative
         * setters follow the same rule.
         */
        public MsgPopup setPositiveBtn(CharSequence title, Runnable action) {
            mPositiveBtn = title;
            mPositiveBtnAction = action;
            mPositiveBtnEventName = null;
            mPositiveBtnEventData = null;
            return this;
        }

        public MsgPopup setNeutralBtn(CharSequence title, Runnable action) {
            mNeutralBtn = title;
            mNeutralBtnAction = action;
            mNeutralBtnEventName = null;
            mNeutralBtnEventData = null;
            return this;
        }

        public MsgPopup setNegativeBtn(CharSequence title, Runnable action) {
            mNegativeBtn = title;
            mNegativeBtnAction = action;
            mNegativeBtnEventName = null;
            mNegativeBtnEventData = null;
            return this;
        }

        /**
         * With the event variant, a click posts eventName with eventData through EV.post, and any
         * Runnable set earlier for this button is dropped.
         */
        public MsgPopup setPositiveBtn(CharSequence title, String eventName, Object eventData) {
            mPositiveBtn = title;
            mPositiveBtnEventName = eventName;
            mPositiveBtnEventData = eventData;
            mPositiveBtnAction = null;
            return this;
        }

        public MsgPopup setNeutralBtn(CharSequence title, String eventName, Object eventData) {
            mNeutralBtn = title;
            mNeutralBtnEventName = eventName;
            mNeutralBtnEventData = eventData;
            mNeutralBtnAction = null;
            return this;
        }

        public MsgPopup setNegativeBtn(CharSequence title, String eventName, Object eventData) {
            mNegativeBtn = title;
            mNegativeBtnEventName = eventName;
            mNegativeBtnEventData = eventData;
            mNegativeBtnAction = null;
            return this;
        }

        /**
         * A button is added only when its title is non-null. A title with neither an action nor an
         * event gets a null listener, so clicking it only closes the dialog, as AlertDialog
         * buttons do by default.
         */
        protected AlertDialog build(final Activity activity) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            if (mMsg != null) {
                builder.setMessage(mMsg);
            }

            if (mTitle != null) {
                builder.setTitle(mTitle);
            }

            // The Runnable is checked before the event name. Because the setters clear the other
            // field, only one of the two is normally set.
            if (mPositiveBtn != null) {
                if (mPositiveBtnAction != null) {
                    builder.setPositiveButton(mPositiveBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPositiveBtnAction.run();
                        }
                    });
                } else if (mPositiveBtnEventName != null) {
                    builder.setPositiveButton(mPositiveBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EV.post(mPositiveBtnEventName, mPositiveBtnEventData);
                        }
                    });
                } else {
                    builder.setPositiveButton(mPositiveBtn, null);
                }
            }

            if (mNeutralBtn != null) {
                if (mNeutralBtnAction != null) {
                    builder.setNeutralButton(mNeutralBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mNeutralBtnAction.run();
                        }
                    });
                } else if (mNeutralBtnEventName != null) {
                    builder.setNeutralButton(mNeutralBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EV.post(mNeutralBtnEventName, mNeutralBtnEventData);
                        }
                    });
                } else {
                    builder.setNeutralButton(mNeutralBtn, null);
                }
            }

            if (mNegativeBtn != null) {
                if (mNegativeBtnAction != null) {
                    builder.setNegativeButton(mNegativeBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mNegativeBtnAction.run();
                        }
                    });
                } else if (mNegativeBtnEventName != null) {
                    builder.setNegativeButton(mNegativeBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EV.post(mNegativeBtnEventName, mNegativeBtnEventData);
                        }
                    });
                } else {
                    builder.setNegativeButton(mNegativeBtn, null);
                }
            }

            // Modal mode blocks back-key cancelling through the builder and outside-touch
            // cancelling on the created dialog. The second setting needs the dialog instance, so
            // it has to come after create().
            if (mModal) {
                builder.setCancelable(false);
            }

            AlertDialog dialog = builder.create();
            if (mModal) {
                dialog.setCanceledOnTouchOutside(false);
            }
            return dialog;
        }

        /**
         * The cached dialog is reused only when its getContext() is the very same object as
         * activity; otherwise a new dialog is built for this activity.
         */
        public void show(final Activity activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mAlertDialog == null || mAlertDialog.getContext() != activity) {
                            mAlertDialog = build(activity);
                        }
                        mAlertDialog.show();

                        // The popup itself is posted to the decor view's handler, so run()
                        // dismisses the dialog after the delay. For example, a timeout of 3000
                        // closes it after about three seconds.
                        if (mTimeoutMs > 0) {
                            activity.getWindow().getDecorView().postDelayed(MsgPopup.this, mTimeoutMs);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * This is the timeout callback. Any exception thrown by dismiss is deliberately ignored.
         */
        @Override
        public void run() {
            try {
                mAlertDialog.dismiss();
            } catch (Throwable ignored) {
            }
        }

        /**
         * Clearing the cached dialog makes the next show build a fresh one.
         */
        public MsgPopup setTimeout(int timeoutMs) {
            mAlertDialog = null;
            mTimeoutMs = timeoutMs;
            return this;
        }
    }

    /**
     * Wraps a caller-supplied content view in a PopupWindow. The window's size comes from the
     * given maxima plus margins, capped by the display and, for dropdowns, by the space below the
     * anchor.
     */
    public class AnchoredPopup {
        private View mView;
        private PopupWindow mPopupWindow;
        private int mVerticalMargin;
        private int mHorizontalMargin;
        private int mMaxWidth;
        private int mMaxHeight;

        public AnchoredPopup(View view, int maxWidth, int maxHeight, int verticalMargin, int horizontalMargin) {
            mView = view;
            mMaxWidth = maxWidth;
            mMaxHeight = maxHeight;
            mVerticalMargin = verticalMargin;
            mHorizontalMargin = horizontalMargin;
        }

        /**
         * Example: display 1080x1920, max 600x800, horizontal margin 20, vertical margin 30 gives
         * width min(640,1080)=640 and height min(890,1920)=890. With an anchor at y=400 and 100
         * tall, the height becomes min(890,1420)=890. A non-positive maximum measures that side
         * with spec 0, which is UNSPECIFIED.
         */
        public PopupWindow build(final Activity activity, View anchor) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point dispSize = new Point();
            display.getSize(dispSize);

            int maxWidth = mMaxWidth > 0 ? Math.min(mMaxWidth + 2 * mHorizontalMargin, dispSize.x) : mMaxWidth;
            int maxHeight = mMaxHeight > 0 ? Math.min(mMaxHeight + 3 * mVerticalMargin, dispSize.y) : mMaxHeight;
            // p[1] is the anchor's top within its window, so the second term is the room left
            // between the anchor's bottom and the display's bottom edge.
            if (anchor != null && mMaxHeight > 0) {
                int[] p = new int[2];
                anchor.getLocationInWindow(p);
                maxHeight = Math.min(mMaxHeight + 3 * mVerticalMargin, dispSize.y - p[1] - anchor.getMeasuredHeight());
            }
            // These variables are reused to hold MeasureSpecs. EXACTLY forces the view to exactly
            // these sizes, so they act as fixed sizes rather than upper limits.
            maxWidth = maxWidth > 0 ? View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY) : 0;
            maxHeight = maxHeight > 0 ? View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY) : 0;
            mView.measure(maxWidth, maxHeight);

            // The window takes the view's measured size. The true flag makes it focusable, so it
            // receives key and touch input.
            mPopupWindow = new PopupWindow(mView, mView.getMeasuredWidth(), mView.getMeasuredHeight(), true);
            return mPopupWindow;
        }

        /**
         * Builds without an anchor, so the height is limited only by the display. The window is
         * built on first show and cached, so a later showAsDropdown reuses this size instead of
         * fitting below its anchor.
         */
        public void showIn(final Activity activity, final View anchor, final int whereToShow) {
            if (mView == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mPopupWindow == null) {
                            mPopupWindow = build(activity, null);
                        }
                        // The animation style is applied on every show, before the window becomes
                        // visible.
                        mPopupWindow.setAnimationStyle(R.style.AppTheme_ModalDialog_Window);
                        mPopupWindow.showAtLocation(anchor, whereToShow, 0, 0);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * showAsDropDown puts the popup's top-left at the anchor's bottom-left. The offsets shift
         * it from there according to whereToShow, and gravities that match no case leave an offset
         * at 0.
         */
        public void showAsDropdown(final Activity activity, final View anchor, final int whereToShow) {
            if (mView == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mPopupWindow == null) {
                            mPopupWindow = build(activity, anchor);
                        }

                        int xOff = 0, yOff = 0;
                        if (anchor != null) {
                            // Example: an anchor 200 wide and a popup 300 wide give xOff
                            // 100-150=-50, centring the popup over the anchor. RIGHT instead
                            // aligns the right edges.
                            if ((whereToShow & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                                xOff = (anchor.getMeasuredWidth() / 2) - (mView.getMeasuredWidth() / 2);
                            } else if ((whereToShow & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                                xOff = anchor.getMeasuredWidth() - mView.getMeasuredWidth();
                            } else if ((whereToShow & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                                xOff = 0;
                            }
                        }

                        if (anchor != null) {
                            // BOTTOM puts the popup's top mVerticalMargin above the anchor's
                            // bottom. TOP subtracts the anchor's full height to start from its top
                            // edge, and CENTER_VERTICAL subtracts half of it.
                            if ((whereToShow & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                                yOff = -mVerticalMargin;
                            } else if ((whereToShow & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                                yOff = -mVerticalMargin - anchor.getMeasuredHeight();
                            } else if ((whereToShow & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
                                yOff = -mVerticalMargin - (anchor.getMeasuredHeight() / 2);
                            }
                        }
                        // The gravity argument is fixed at TOP|LEFT, so all horizontal alignment
                        // comes from xOff rather than from the gravity passed in.
                        mPopupWindow.showAsDropDown(anchor, xOff, yOff, Gravity.TOP | Gravity.LEFT);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
