/*
 * Shows a frameless dialog whose window can be moved to a requested position, size and gravity,
 * measured from the visible window frame of a reference view. Callers set the values through
 * setPositionX, setPositionY, setGravity, setWidth and setHeight before the dialog is shown. Each
 * setter writes a field and mirrors the value into the fragment arguments. onCreate reads the
 * arguments back into the fields, and onResume applies them to the dialog window's layout params.
 * When the root view is a StrictBoundsRelativeLayout, onResume also caps its size to the space
 * right of and below the position.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4plib.R;

public abstract class PositionableDialogFragment extends P4PDialogFragment {

    /**
     * Argument keys under which the requested values are stored; onCreate reads them back with
     * Integer.MIN_VALUE as the default.
     */
    public static final String ARG_REQUESTED_X = "REQUESTED_X";
    public static final String ARG_REQUESTED_Y = "REQUESTED_Y";
    public static final String ARG_REQUESTED_WIDTH = "REQUESTED_WIDTH";
    public static final String ARG_REQUESTED_HEIGHT = "REQUESTED_HEIGHT";
    public static final String ARG_REQUESTED_GRAVITY = "REQUESTED_GRAVITY";

    /**
     * Visible display frames captured by setPositionX and setPositionY; they live only in these
     * fields, and onResume needs both whenever any override is set.
     */
    private Rect mXTargetsRootViewWindowVisibleFrame;
    private Rect mYTargetsRootViewWindowVisibleFrame;

    /**
     * Integer.MIN_VALUE means "not requested", so the window keeps its own value for that
     * attribute.
     */
    private int mRequestedX = Integer.MIN_VALUE;
    private int mRequestedY = Integer.MIN_VALUE;
    private int mRequestedGravity = Integer.MIN_VALUE;
    private int mRequestedWidth = Integer.MIN_VALUE;
    private int mRequestedHeight = Integer.MIN_VALUE;

    /**
     * Creates and attaches an empty arguments bundle on first use, so the setters can persist
     * values even when no arguments were supplied.
     */
    private Bundle ensureArgs() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    protected int getStyle() {
        return R.style.PositionableDialogTheme;
    }

    public abstract boolean isSmartphone();

    public boolean isTablet() {
        return !isSmartphone();
    }

    /**
     * On tablets a cancel, for example a touch outside, also dismisses the fragment.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(isTablet()) {
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is built, for the no-frame style and theme to
        // take effect.
        setStyle(STYLE_NO_FRAME, getStyle());

        Bundle args = getArguments();
        if (args != null) {
            mRequestedX = args.getInt(ARG_REQUESTED_X, Integer.MIN_VALUE);
            mRequestedY = args.getInt(ARG_REQUESTED_Y, Integer.MIN_VALUE);
            mRequestedWidth = args.getInt(ARG_REQUESTED_WIDTH, Integer.MIN_VALUE);
            mRequestedHeight = args.getInt(ARG_REQUESTED_HEIGHT, Integer.MIN_VALUE);
            mRequestedGravity = args.getInt(ARG_REQUESTED_GRAVITY, Integer.MIN_VALUE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final Dialog dlg = getDialog();
        if (dlg != null) {
            // Touching outside the dialog cancels it, which leads to onCancel.
            dlg.setCanceledOnTouchOutside(true);

            final View sourceView = getView();

            //if override params present
            if (mRequestedX != Integer.MIN_VALUE
                    || mRequestedY != Integer.MIN_VALUE
                    || mRequestedGravity != Integer.MIN_VALUE
                    || mRequestedWidth != Integer.MIN_VALUE
                    || mRequestedHeight != Integer.MIN_VALUE) {

                // An override without both frames cannot be clamped, so the dialog is dismissed
                // rather than shown at an unchecked position.
                if (mXTargetsRootViewWindowVisibleFrame == null || mYTargetsRootViewWindowVisibleFrame == null) {
                    //pos should have already been set!
                    dismiss();
                    return;
                }

                final Window wnd = getDialog().getWindow();

                if (mRequestedGravity != Integer.MIN_VALUE) {
                    wnd.setGravity(mRequestedGravity);
                } else {
                    // Without a requested gravity, top-left gravity makes x and y count from the
                    // window's top-left corner.
                    wnd.setGravity(android.view.Gravity.LEFT | android.view.Gravity.TOP);
                }

                final WindowManager.LayoutParams wndParams = wnd.getAttributes();

                // An axis that was not requested keeps the window's current offset; that offset is
                // still used for the clamp below.
                final int requestedX = mRequestedX == Integer.MIN_VALUE ? wndParams.x : mRequestedX;
                final int requestedY = mRequestedY == Integer.MIN_VALUE ? wndParams.y : mRequestedY;

                wndParams.x = requestedX;
                wndParams.y = requestedY;
                wndParams.width = mRequestedWidth == Integer.MIN_VALUE ? wndParams.width : mRequestedWidth;
                wndParams.height = mRequestedHeight == Integer.MIN_VALUE ? wndParams.height : mRequestedHeight;

                // The space left of the frame after the offset, e.g. frame left 0, right 1080 and
                // x 300 give a maximum content width of 780.
                final int maxAllowedContentWidth = mXTargetsRootViewWindowVisibleFrame.right - mXTargetsRootViewWindowVisibleFrame.left - requestedX;
                final int maxAllowedContentHeight = mYTargetsRootViewWindowVisibleFrame.bottom - mYTargetsRootViewWindowVisibleFrame.top - requestedY;

                wnd.setAttributes(wndParams);

                // The AT_MOST specs bound the content only when the root view is a
                // StrictBoundsRelativeLayout; other root views are positioned but not bounded.
                if (sourceView instanceof StrictBoundsRelativeLayout) {
                    final StrictBoundsRelativeLayout sbrl = (StrictBoundsRelativeLayout) sourceView;
                    sbrl.setStrictHeight(View.MeasureSpec.makeMeasureSpec(maxAllowedContentHeight, View.MeasureSpec.AT_MOST));
                    sbrl.setStrictWidth(View.MeasureSpec.makeMeasureSpec(maxAllowedContentWidth, View.MeasureSpec.AT_MOST));
                }
            }
        }
    }

    public void setGravity(final int gravity) {
        mRequestedGravity = gravity;
        ensureArgs().putInt(ARG_REQUESTED_GRAVITY, gravity);
    }

    public void setHeight(final int height) {
        mRequestedHeight = height;
        ensureArgs().putInt(ARG_REQUESTED_HEIGHT, height);
    }

    /**
     * Turns a global x coordinate into an offset from the left edge of the reference view's
     * visible window frame.
     */
    public void setPositionX(final int globalXPos, @NonNull final View skeletonViewWhoseRoot2WindowCoordPosToUse) {
        if (skeletonViewWhoseRoot2WindowCoordPosToUse == null) {
            throw new IllegalArgumentException();
        }
        mXTargetsRootViewWindowVisibleFrame = new Rect();
        skeletonViewWhoseRoot2WindowCoordPosToUse.getWindowVisibleDisplayFrame(mXTargetsRootViewWindowVisibleFrame);

        final Rect viewGlobalVisibleRect = new Rect();
        skeletonViewWhoseRoot2WindowCoordPosToUse.getGlobalVisibleRect(viewGlobalVisibleRect);
        // If the view's global visible rect lies outside the frame, the frame keeps its size but
        // its top is moved to 0.
        if (!mXTargetsRootViewWindowVisibleFrame.contains(viewGlobalVisibleRect)) { //not visible?
            mXTargetsRootViewWindowVisibleFrame.offsetTo(mXTargetsRootViewWindowVisibleFrame.left, 0);
        }

        mRequestedX = globalXPos - mXTargetsRootViewWindowVisibleFrame.left;
        ensureArgs().putInt(ARG_REQUESTED_X, mRequestedX);
    }

    /**
     * Works like setPositionX for y. Example: frame top 72 and globalYPos 500 give y 428. If the
     * view is not inside the frame, the top becomes 0 and y stays 500.
     */
    public void setPositionY(final int globalYPos, @NonNull final View skeletonViewWhoseRoot2WindowCoordPosToUse) {
        if (skeletonViewWhoseRoot2WindowCoordPosToUse == null) {
            throw new IllegalArgumentException();
        }
        mYTargetsRootViewWindowVisibleFrame = new Rect();
        skeletonViewWhoseRoot2WindowCoordPosToUse.getWindowVisibleDisplayFrame(mYTargetsRootViewWindowVisibleFrame);

        final Rect viewGlobalVisibleRect = new Rect();
        skeletonViewWhoseRoot2WindowCoordPosToUse.getGlobalVisibleRect(viewGlobalVisibleRect);
        if (!mYTargetsRootViewWindowVisibleFrame.contains(viewGlobalVisibleRect)) { //not visible?
            mYTargetsRootViewWindowVisibleFrame.offsetTo(mYTargetsRootViewWindowVisibleFrame.left, 0);
        }

        mRequestedY = globalYPos - mYTargetsRootViewWindowVisibleFrame.top;
        ensureArgs().putInt(ARG_REQUESTED_Y, mRequestedY);
    }

    public void setWidth(final int width) {
        mRequestedWidth = width;
        ensureArgs().putInt(ARG_REQUESTED_WIDTH, width);
    }

    /**
     * Default is false; subclasses may override it.
     */
    public boolean handleBackPressed() {
        return false;
    }
}
