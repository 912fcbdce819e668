/*
 * Shows a popover-style dialog whose window is placed next to an anchor view, with an arrow
 * background chosen from the gravity bits in anchor. The constructor stores its settings and
 * builds the layout through initInternalLayout. It then looks up the NavigationViewContainer in
 * that layout and pushes the first ViewContainter onto it without animation, so any layout a
 * subclass inflates must still contain that flipper id. showFromAnchor turns the anchor view's
 * position, adjusted by a parent dialog's decor view when one is passed, into window offsets for
 * that gravity and shows the dialog. Back presses unwind the navigation stack to its root before
 * the dialog handles them itself.
 */
package com.obnomex.uilib.clouddialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obnomex.p4plib.R;

public class CloudDialog extends Dialog {

	protected NavigationViewContainer viewFlipper;
	
	/**
	 * A value of -1 means no fixed size; the shorter constructors pass -1 for each dimension they
	 * omit.
	 */
	protected int fixedContentHeight;
	/**
	 * CloudDialog only stores this; FloatingCloudDialog reads it for layout and placement.
	 */
	protected int fixedContentWidth;
	
	/**
	 * Holds the tag of the view last passed to showFromAnchor and stays null until then; it is
	 * exposed through getAnchorTag.
	 */
	protected Object anchorTag;
	/**
	 * A Gravity bit mask used both to pick the arrow background and as the window gravity when the
	 * dialog is shown.
	 */
	protected int anchor;
	
	public interface OnActionFinishedListener {
		public void onCloudActionFinished();
	}
	
	public Object getAnchorTag() {
		return anchorTag;
	}
	
	/**
	 * Fields are assigned before initInternalLayout because the layout code reads anchor and the
	 * fixed sizes.
	 */
	public CloudDialog(Context context, ViewContainter viewContainter, int anchor, int fixedContentHeight, int fixedContentWidth) {
		super(context, R.style.PopupWindowTheme);
		
		this.fixedContentHeight = fixedContentHeight;
		this.fixedContentWidth = fixedContentWidth;
		
		anchorTag = null;
		this.anchor = anchor;
		
		initInternalLayout();
		
		// The first ViewContainter is pushed without animation, so it becomes the root that
		// onBackPressed pops back to.
		viewFlipper = (NavigationViewContainer) findViewById(R.id.CloudDialog_ViewFlipper); 
		viewFlipper.pushViewController(viewContainter, false);
	}
	
	public CloudDialog(Context context, ViewContainter viewContainter, int anchor, int fixedContentHeight) {
		this(context, viewContainter, anchor, fixedContentHeight, -1);
	}
	
	public CloudDialog(Context context, ViewContainter viewContainter, int anchor) {
		this(context, viewContainter, anchor, -1);
	}
	
	protected void initInternalLayout() {
		setContentView(R.layout.cloud_dialog);
		
		View contentLayout = (FrameLayout) findViewById(R.id.CloudDialog_ContentLayout);
		
		// Each test requires every bit of the Gravity constant, so for TOP|RIGHT only top and
		// right are true, because the bits of BOTTOM are not all set.
		boolean bottom = ((anchor & Gravity.BOTTOM) == Gravity.BOTTOM);
		boolean right = ((anchor & Gravity.RIGHT) == Gravity.RIGHT);
		boolean top = ((anchor & Gravity.TOP) == Gravity.TOP);
		
		// Bottom-right and top-right get their own arrows, and any other anchor with TOP uses the
		// plain top arrow. Everything else, including a plain LEFT or centre anchor, falls back to
		// the bottom arrow.
		if (bottom && right)
			contentLayout.setBackgroundResource(R.drawable.popover_arrow_bottom_right);
		else if (top && right)
			contentLayout.setBackgroundResource(R.drawable.popover_arrow_top_right);
		else if (top)
			contentLayout.setBackgroundResource(R.drawable.popover_arrow_top);
		else
			contentLayout.setBackgroundResource(R.drawable.popover_arrow_bottom);
		
		// Only the height is fixed here, on the outer layout. Because the content may be shorter,
		// it is aligned to the parent's top edge for TOP anchors and to the bottom edge otherwise.
		if (fixedContentHeight != -1)
		{
			View mainLayout = (View) findViewById(R.id.CloudDialog_MainLayout);
			ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
			
			// When the view has no layout params yet, WRAP_CONTENT params are created so that only
			// the height is forced.
			if (params == null)
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			params.height = fixedContentHeight;
			
			mainLayout.setLayoutParams(params);
			
			//adjust the content layout
			RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
			
			if (relativeParams == null)
				relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			if (top)
				relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			else
				relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			contentLayout.setLayoutParams(relativeParams);
		}
	}

	/**
	 * Any depth above one pops straight to the root with animation, not just one level. Only at
	 * the root does Dialog's own back handling run.
	 */
	@Override
	public void onBackPressed() {
		if (viewFlipper.getViewControllers().size() > 1)
			viewFlipper.popToRootViewController(true);
		else
			super.onBackPressed();
	}
	
	/**
	 * Passing -1 selects the default vertical arrow offset from resources.
	 */
	public void showFromAnchor(View anchor, Object parentContext)
	{
		showFromAnchor(anchor, parentContext, -1);
	}
	
	@SuppressLint("NewApi")
	public void showFromAnchor(View anchor, Object parentContext, int overrideVerticalOffset)
	{
		anchorTag = anchor.getTag();
		
		int location [] = new int [2];
		// These coordinates are relative to the anchor's own window. When the anchor sits in
		// another dialog, that dialog's decor-view screen position is added.
		anchor.getLocationInWindow(location);
		
		if (parentContext instanceof Dialog)
		{
			Dialog parent = (Dialog) parentContext;
			
			parent.onWindowAttributesChanged(parent.getWindow().getAttributes());
	        View decorView = parent.getWindow().getDecorView();
	        
	        if (decorView != null)
	        {
	        	int [] decorLocation = new int [2];
	        	decorView.getLocationOnScreen(decorLocation);
				
				location[0] += decorLocation[0];
				location[1] += decorLocation[1];
	        }
		}
		
		Rect displayFrame = new Rect();
		anchor.getWindowVisibleDisplayFrame(displayFrame);
		
		int width = displayFrame.width();
		int height = displayFrame.height();
		
		// width and height become the right and bottom edges of the visible frame; for example, a
		// frame from top 50 with height 1900 gives height 1950.
		width += displayFrame.left;
		height += displayFrame.top;
		
		getWindow().setGravity(this.anchor);
		
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		
		// Because -1 is the marker for the resource default, a literal offset of -1 cannot be
		// requested.
		int actualVertOffset = overrideVerticalOffset == -1 ? (int) getContext().getResources().getDimension(R.dimen.cloud_dialog_arrow_offset_y) : overrideVerticalOffset;
		boolean bottom = ((this.anchor & Gravity.BOTTOM) == Gravity.BOTTOM);
		
		if (bottom)
		{
			// With BOTTOM gravity, y is measured up from the bottom edge. For example, height
			// 1950, anchor top 1500 and offset 10 give y = 460, and the result is clamped to
			// 0..height.
			layoutParams.y = height - location[1] + actualVertOffset;
			
			if (layoutParams.y < 0)
				layoutParams.y = 0;
			else if (layoutParams.y > height)
				layoutParams.y = height;
		}
		else if ((this.anchor & Gravity.TOP) == Gravity.TOP)
		{
			// With TOP gravity, y is the anchor's bottom edge minus the offset, which places the
			// dialog just below the anchor.
			layoutParams.y = location[1] + anchor.getHeight() - actualVertOffset;
			
			if (layoutParams.y < 0)
				layoutParams.y = 0;
			else if (layoutParams.y > height)
				layoutParams.y = height;
		}
		else
		{
			// Without TOP or BOTTOM, y is treated as an offset from the vertical centre and
			// clamped by half the fixed height (0 when unset). For example, height 2000, fixed
			// height 400 and anchor top 300 give -900, which is raised to the bound -800.
			int heightToCheck = fixedContentHeight > 0 ? fixedContentHeight : 0; 
			
			layoutParams.y = location[1] - height / 2 - heightToCheck / 2;
			
			if (layoutParams.y < heightToCheck / 2 - height / 2)
				layoutParams.y = heightToCheck / 2 - height / 2;
			else if (layoutParams.y > height / 2 - heightToCheck / 2)
				layoutParams.y = height / 2 - heightToCheck / 2;
		}
		
		boolean left = ((this.anchor & Gravity.LEFT) == Gravity.LEFT);
		boolean right = ((this.anchor & Gravity.RIGHT) == Gravity.RIGHT);
		
		if (right)
		{
			// With RIGHT gravity, x is the distance from the right edge to the anchor's horizontal
			// centre, minus the resource arrow offset.
			layoutParams.x = width - location[0] - anchor.getWidth() / 2 - (int)getContext().getResources().getDimension(R.dimen.cloud_dialog_arrow_offset_x);
			
			if (layoutParams.x < 0)
				layoutParams.x = 0;
			else if (layoutParams.x > width)
				layoutParams.x = width;
		}
		else if (left)
		{
			layoutParams.x = location[0];
			
			if (layoutParams.x < 0)
				layoutParams.x = 0;
			else if (layoutParams.x > width)
				layoutParams.x = width;
		}
		else
		{
			// Otherwise x is an offset from the horizontal centre to the anchor's centre; the
			// clamp bounds use the anchor's width, not the dialog's.
			layoutParams.x = location[0] - width / 2 + anchor.getWidth() / 2;
			
			if (layoutParams.x < anchor.getWidth() / 2 - width / 2)
				layoutParams.x = anchor.getWidth() / 2 - width / 2;
			else if (layoutParams.x > width / 2 - anchor.getWidth() / 2)
				layoutParams.x = width / 2 - anchor.getWidth() / 2;
		}
		
		getWindow().setAttributes(layoutParams);
		// ADJUST_PAN makes the window pan, rather than resize, when the soft keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		show();
	}
}
