/*
 * A CloudDialog variant with a separate arrow image that slides horizontally so it keeps pointing
 * at the anchor while the dialog body stays inside the visible frame. Its initInternalLayout
 * inflates its own layout and applies any fixed width and height. It also rewrites anchor to LEFT
 * combined with BOTTOM or TOP, so placement always measures x from the left edge. showFromAnchor
 * repeats the parent's position-to-offset conversion under that forced gravity and computes how
 * far the body had to be shifted. It then passes the resulting arrow margin to afterWindowLayout
 * before calling show.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnomex.p4plib.R;

public class FloatingCloudDialog extends CloudDialog {

	/**
	 * This field has no initializer, so the value assigned while the super constructor runs
	 * initInternalLayout is not overwritten afterwards.
	 */
	private ImageView arrowImageView;
	
	public FloatingCloudDialog(Context context, ViewContainter viewContainter, int anchor) {
		super(context, viewContainter, anchor, -1);
		
	}

	/**
	 * This constructor takes width before height, the reverse of CloudDialog's parameter order,
	 * and passes each to the matching super parameter.
	 */
	public FloatingCloudDialog(Context context, ViewContainter viewContainter, int anchor, int fixedContentWidth, int fixedContentHeight) {
		super(context, viewContainter, anchor, fixedContentHeight, fixedContentWidth);
	}

	/**
	 * Aligns the arrow's left edge with the content layout's left edge, then shifts it by the defX
	 * value that showFromAnchor computes.
	 */
	protected void afterWindowLayout(int arrowMarginOffset) {
		RelativeLayout.LayoutParams arrowparams = (RelativeLayout.LayoutParams) arrowImageView.getLayoutParams();
		arrowparams.addRule(RelativeLayout.ALIGN_LEFT, R.id.CloudDialog_ContentLayout);
		arrowparams.leftMargin = arrowMarginOffset;
		arrowImageView.setLayoutParams(arrowparams);
	}
	
	@Override
	protected void initInternalLayout() {
		// This layout must still contain CloudDialog_ViewFlipper, because the CloudDialog
		// constructor looks it up after this method returns.
		setContentView(R.layout.floating_cloud_dialog);
		
		View contentLayout = (FrameLayout) findViewById(R.id.CloudDialog_ContentLayout);
		
		// Width and height are applied independently, and -1 leaves that dimension as the layout
		// defines it.
		if (fixedContentWidth != -1)
		{
			View mainLayout = (View) findViewById(R.id.CloudDialog_MainLayout);
			ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
			
			if (params == null)
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			params.width = fixedContentWidth;
			
			mainLayout.setLayoutParams(params);
		}
		
		if (fixedContentHeight != -1)
		{
			View mainLayout = (View) findViewById(R.id.CloudDialog_MainLayout);
			ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
			
			if (params == null)
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			params.height = fixedContentHeight;
			
			mainLayout.setLayoutParams(params);
		}
		
		// The vertical side is kept but any horizontal bits are replaced by LEFT, so TOP|RIGHT
		// becomes TOP|LEFT and a plain RIGHT becomes TOP|LEFT.
		boolean bottom = ((anchor & Gravity.BOTTOM) == Gravity.BOTTOM);
		
		if (bottom)
			anchor = (Gravity.LEFT | Gravity.BOTTOM);
		else
			anchor = (Gravity.LEFT | Gravity.TOP);
		
		arrowImageView = (ImageView) findViewById(R.id.CloudDialog_ArrowImageView);
		
		// For a bottom anchor the arrow sits below the content and points down. Otherwise the
		// content is placed below an upward arrow, and the same resource margin separates them in
		// both cases.
		if (bottom)
		{
			arrowImageView.setImageResource(R.drawable.popover_arrow_down);
			
			RelativeLayout.LayoutParams arrowparams = (RelativeLayout.LayoutParams) arrowImageView.getLayoutParams();
			arrowparams.addRule(RelativeLayout.BELOW, R.id.CloudDialog_ContentLayout);
			arrowparams.topMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.floating_cloud_dialog_arrow_margin_vertical);
			arrowImageView.setLayoutParams(arrowparams);
		}
		else
		{
			arrowImageView.setImageResource(R.drawable.popover_arrow_up);
			
			RelativeLayout.LayoutParams contentparams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
			contentparams.addRule(RelativeLayout.BELOW, R.id.CloudDialog_ArrowImageView);
			contentparams.topMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.floating_cloud_dialog_arrow_margin_vertical);
			contentLayout.setLayoutParams(contentparams);
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	public void showFromAnchor(View anchor, Object parentContext, int overrideVerticalOffset)
	{
		// The window origin is computed as in CloudDialog.showFromAnchor, but this.anchor is
		// always LEFT with TOP or BOTTOM here.
		anchorTag = anchor.getTag();
		
		int location [] = new int [2];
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
		width += displayFrame.left;
		height += displayFrame.top;
		
		getWindow().setGravity(this.anchor);
		
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		
		int actualVertOffset = overrideVerticalOffset == -1 ? (int) getContext().getResources().getDimension(R.dimen.cloud_dialog_arrow_offset_y) : overrideVerticalOffset;
		boolean bottom = ((this.anchor & Gravity.BOTTOM) == Gravity.BOTTOM);
		// Adding the frame's top inset moves the dialog up by that inset in both branches; for
		// example, a 50-pixel inset lowers y by 50 for TOP and raises it by 50 for BOTTOM.
		actualVertOffset += displayFrame.top;
		
		if (bottom)
		{
			layoutParams.y = height - location[1] + actualVertOffset;
			
			if (layoutParams.y < 0)
				layoutParams.y = 0;
			else if (layoutParams.y > height)
				layoutParams.y = height;
		}
		else
		{
			layoutParams.y = location[1] + anchor.getHeight() - actualVertOffset;
			
			if (layoutParams.y < 0)
				layoutParams.y = 0;
			else if (layoutParams.y > height)
				layoutParams.y = height;
		}
		
		int arrowPadding = (int)getContext().getResources().getDimension(R.dimen.floating_cloud_dialog_arrow_padding_horizontal);
		// Without a fixed width, the resource dialog width is assumed, because the window's real
		// width is not measured here.
		int widthToCheck = fixedContentWidth == -1 ? (int)getContext().getResources().getDimension(R.dimen.cloud_dialog_width) : fixedContentWidth;
		int arrowMarginOffset = (int)getContext().getResources().getDimension(R.dimen.floating_cloud_dialog_margin);
		int arrowWidth = (int) getContext().getResources().getDimension(R.dimen.floating_cloud_dialog_arrow_width);
		int defX;
		
		// actualX is the anchor's horizontal centre, and minX is where the body's left edge would
		// go to centre the body under it.
		int actualX = location[0] + anchor.getWidth() / 2;
		int minX = actualX - (widthToCheck / 2);
			
		// arrow offset inside the dialog, shifted when the dialog is clamped to the screen
		defX = (widthToCheck / 2) - (arrowWidth / 2) - arrowMarginOffset;
		
		// For example, with width 1080, widthToCheck 600, arrowWidth 40, margin 20 and anchor
		// centre 100, minX is -200. defX becomes 260 - 200 = 60 and x becomes 0, so the arrow
		// moves left by the amount the body could not.
		if (minX < 0)
		{
			defX += minX; 
			layoutParams.x = 0;
		}
		else
		{
			// For example, centre 1000 gives minX 700 and maxX 1300, which is 220 past width 1080.
			// So x becomes 480 and defX grows by 220.
			int maxX = minX + widthToCheck;
			if (maxX > width)
			{
				defX += maxX - width;
				layoutParams.x = width - widthToCheck;
			}
			else
				layoutParams.x = minX;
		}
		
		getWindow().setAttributes(layoutParams);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// The arrow margin is set before show, so the first layout pass already uses it.
		afterWindowLayout(defX);
		show();
	}
}
