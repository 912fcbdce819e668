/*
 * Keeps a stack of ViewContainter controllers, each supplying one main view as a child of this
 * ViewAnimator, and drives push, pop, replace and pop-to-root navigation. viewWillDisappear and
 * viewWillAppear are called immediately. viewDidAppear, viewDidDisappear and onDestroy of the
 * outgoing controller are called from the animation-end listeners, which are invoked directly with
 * null when a change is not animated. popPreviousController carries the removed controller from a
 * pop to the pop listener. Each navigation method ends by notifying the weakly held listener.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.obnomex.p4plib.R;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class NavigationViewContainer extends ViewAnimator {

	/**
	 * Stack order follows child order, so the top of the stack is the most recently added child
	 * and the one shown.
	 */
	private Stack<ViewContainter> viewControllers = new Stack<ViewContainter>();

	enum AnimationType { NoAnimation, PushAnimation, PopAnimation };

	/**
	 * Holds the controller removed by the latest pop, replace or pop-to-root until the pop
	 * listener calls viewDidDisappear and onDestroy on it; push clears it.
	 */
	private ViewContainter popPreviousController = null;
	private Animation pushInAnimation;
	private Animation pushOutAnimation;
	private Animation popInAnimation;
	private Animation popOutAnimation;

	/**
	 * Held weakly, and notifyListener skips the call once the referent has been cleared.
	 */
	private WeakReference<NavigationViewContainerListener> listener = null;

	/**
	 * Sets the in and out animations for the next showNext or showPrevious call. A true inAnimOnly
	 * enables the in side and a true outAnimOnly the out side, false clears that side, and
	 * animated false clears both.
	 */
	private void adjustAnimationsForFlipper(boolean animated, boolean push, boolean inAnimOnly, boolean outAnimOnly) {
		AnimationType animationToUse = AnimationType.NoAnimation;

		if (animated) {
			animationToUse = push ? AnimationType.PushAnimation : AnimationType.PopAnimation;
		}

		if (animationToUse == AnimationType.NoAnimation) {
			setInAnimation(null);
			setOutAnimation(null);
		} else {
			if (animationToUse == AnimationType.PushAnimation) {
				if (inAnimOnly) {
					setInAnimation(pushInAnimation);
				} else {
					setInAnimation(null);
				}
				if (outAnimOnly) {
					setOutAnimation(pushOutAnimation);
				} else {
					setOutAnimation(null);
				}
			} else if (animationToUse == AnimationType.PopAnimation) {
				if (inAnimOnly) {
					setInAnimation(popInAnimation);
				} else {
					setInAnimation(null);
				}
				if (outAnimOnly) {
					setOutAnimation(popOutAnimation);
				} else {
					setOutAnimation(null);
				}
			}
		}
	}

	/**
	 * Returns the live stack itself, so callers such as CloudDialog.onBackPressed read the
	 * navigation state directly.
	 */
	public Stack<ViewContainter> getViewControllers() {
		return viewControllers;
	}

	private void internalInit(Context context) {
		popInAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_in);
		popOutAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_out);
		pushInAnimation = AnimationUtils.loadAnimation(context, R.anim.push_in);
		pushOutAnimation = AnimationUtils.loadAnimation(context, R.anim.push_out);

		// Only pushInAnimation and popOutAnimation get listeners, so animated completion callbacks
		// come from the incoming view after a push and from the outgoing view after a pop.
		pushInAnimation.setAnimationListener(pushAnimationListener);
		popOutAnimation.setAnimationListener(popAnimationListener);

		// Only the displayed child is measured, so the container sizes itself from the top view
		// rather than from the largest view in the stack.
		setMeasureAllChildren(false);
	}

	private void notifyListener() {
		if (listener != null) {
			if (listener.get() != null)
				listener.get().navigationViewContainerChanged(this);
		}
	}

	public ViewContainter getCurrentViewController() {
		// peek throws EmptyStackException when the stack is empty.
		return getViewControllers().peek();
	}
	
	public NavigationViewContainer(Context context) {
		super(context);
		
		internalInit(context);
	}

	/**
	 * The top controller may handle back itself; otherwise one level is popped with animation. It
	 * returns false only for an empty stack, or at the root when the controller does not handle
	 * back.
	 */
	public boolean onBackPressed() {
		if (viewControllers.size() >= 1) {
			if (viewControllers.peek().supportBackButtonPress()) {
				viewControllers.peek().onBackButtonPressed();
				return true;
			} else if (viewControllers.size() > 1) {
				popViewController(true);
				return true;
			}
		}
		return false;		
	}
	
	public NavigationViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		internalInit(context);
	}

	android.view.animation.Animation.AnimationListener pushAnimationListener = new android.view.animation.Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// After a push the new top appears and the one beneath it disappears; nothing is
			// destroyed because both stay on the stack.
			if (viewControllers.size() > 0) {
				viewControllers.peek().viewDidAppear();
			}
			if (viewControllers.size() > 1) {
				viewControllers.get(viewControllers.size() - 2).viewDidDisappear();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
		
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Clearing the animations makes the child swaps below happen instantly.
		adjustAnimationsForFlipper(false, true, true, true);
		for (int i = 0; i < viewControllers.size(); i++) {
			View currentView = viewControllers.get(i).getMainView();
			// A controller that returns true has a new main view, so the old child at the same
			// index is replaced and child order still follows the stack.
			if (viewControllers.get(i).onConfigurationChanged(newConfig)) {
				for (int z = 0; z < getChildCount(); z++) {
					if (getChildAt(z) == currentView) {
						removeViewAt(z);
						addView(viewControllers.get(i).getMainView(), z);
						break;
					}
				}
			}
		}
		// Shows the last child, which holds the top controller's view.
		setDisplayedChild(getChildCount() - 1);
	}

	/**
	 * Destroys every controller still on the stack but leaves the stack and its child views in
	 * place.
	 */
	public void onDestroy() {
		for (int i = 0; i < viewControllers.size(); i++) {
			viewControllers.get(i).onDestroy();
		}
	}

	/**
	 * Every controller reads from the same Bundle, so they share one key space.
	 */
	public void onRestoreInstanceState(Bundle bundle) {
		for (int i = 0; i < viewControllers.size(); i++) {
			viewControllers.get(i).onRestoreInstanceState(bundle);
		}
	}

	public void onSaveInstanceState(Bundle bundle) {
		for (int i = 0; i < viewControllers.size(); i++) {
			viewControllers.get(i).onSaveInstanceState(bundle);
		}
	}

	Animation.AnimationListener popAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// This also runs directly with a null animation for unanimated changes.
			// popPreviousController is reset afterwards, so a later call cannot finish the same
			// controller twice.
			if (viewControllers.size() > 0) {
				viewControllers.peek().viewDidAppear();
			}
			if (popPreviousController != null) {
				popPreviousController.viewDidDisappear();
				popPreviousController.onDestroy();
			}
			popPreviousController = null;
			System.gc();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * Pops one controller at a time down to the root, calling showPrevious after each, so only the
	 * first and last steps animate: the first uses the out animation and the step reaching the
	 * root uses the in animation.
	 */
	public void popToRootViewController(boolean animated) {
		int backupSize = viewControllers.size();
		
		if (viewControllers.size() > 0) {
			viewControllers.peek().viewWillDisappear();
		
			// The original top is left for the pop listener to finish, while intermediate
			// controllers are destroyed inside the loop because no listener ever reaches them.
			popPreviousController = viewControllers.peek();
			while (viewControllers.size() > 1) {
				ViewContainter controllerToDestroy = viewControllers.pop();
				controllerToDestroy.setNavigationController(null);
				// For example, from a stack of 4, the first pop leaves 3 (out only), the next
				// leaves 2 (none) and the last leaves 1 (in only). From a stack of 2 the single
				// pop uses both animations.
				if (viewControllers.size() == 1 && viewControllers.size() == backupSize - 1) {
					adjustAnimationsForFlipper(animated, false, true, true);
				} else if (viewControllers.size() == 1) {
					adjustAnimationsForFlipper(animated, false, true, false);
					controllerToDestroy.onDestroy();
				} else if (viewControllers.size() == backupSize - 1) {
					adjustAnimationsForFlipper(animated, false, false, true);
				} else {
					adjustAnimationsForFlipper(animated, false, false, false);
					controllerToDestroy.onDestroy();
				}
				showPrevious();
				// Removing the child right after showPrevious keeps the child list matching the
				// stack.
				removeView(controllerToDestroy.getMainView());
			}
			if (viewControllers.size() > 0) {
				viewControllers.peek().viewWillAppear();
			}
			if (!animated) {
				popAnimationListener.onAnimationEnd(null);
			}
		}
		System.gc();
		notifyListener();
	}

	public void reloadContent() {
		for (int i = 0; i < viewControllers.size(); i++) {
			viewControllers.get(i).reloadContent();
		}
	}

	public void pushViewController(ViewContainter container, boolean animated) {
		// The configuration is passed in before getMainView is read and added as a child.
		container.onConfigurationChanged(getContext().getResources().getConfiguration());
		adjustAnimationsForFlipper(animated, true, true, true);
		container.setNavigationController(this);
		if (viewControllers.size() > 0) {
			viewControllers.peek().viewWillDisappear();
		}
		viewControllers.push(container);
		addView(container.getMainView());
		showNext();
		viewControllers.peek().viewWillAppear();

		popPreviousController = null;

		if (!animated) {
			pushAnimationListener.onAnimationEnd(null);
		}
		System.gc();
		notifyListener();
	}

	/**
	 * Works like pushViewController, but the transition uses the pop animations.
	 */
	public void pushViewControllerAnimateAsPop(ViewContainter container, boolean animated) {
		container.onConfigurationChanged(getContext().getResources().getConfiguration());
		adjustAnimationsForFlipper(animated, false, true, true);
		container.setNavigationController(this);
		if (viewControllers.size() > 0) {
			viewControllers.peek().viewWillDisappear();
		}
		viewControllers.push(container);
		addView(container.getMainView());
		showNext();
		viewControllers.peek().viewWillAppear();

		popPreviousController = null;

		if (!animated) {
			pushAnimationListener.onAnimationEnd(null);
		}
		System.gc();
		notifyListener();
	}

	/**
	 * Pops the old top without calling showPrevious and then pushes the new controller, so the
	 * depth stays the same and the old view is removed only after the new one is shown.
	 */
	public void replaceViewController(ViewContainter container, boolean animated, boolean asPush) {
		container.onConfigurationChanged(getContext().getResources().getConfiguration());
		if (viewControllers.size() > 0) {
			ViewContainter controllerToDestroy = viewControllers.pop();
			controllerToDestroy.viewWillDisappear();

			popPreviousController = controllerToDestroy;
			popPreviousController.setNavigationController(null);
			// When not animated, the old controller is finished here, before the push below clears
			// popPreviousController.
			if (!animated) {
				popAnimationListener.onAnimationEnd(null);
			}
			if (asPush) {
				pushViewController(container, animated);
			} else {
				pushViewControllerAnimateAsPop(container, animated);
			}
			removeView(controllerToDestroy.getMainView());
			// When animated, the old controller is finished here, because the push has already
			// cleared popPreviousController and the pop listener would not reach it.
			if (animated) {
				controllerToDestroy.viewDidDisappear();
				controllerToDestroy.onDestroy();
			}
		} else {
			pushViewController(container, animated);
		}
		notifyListener();
	}

	/**
	 * Popping the root leaves an empty stack, and an empty stack is left unchanged apart from
	 * notifying the listener.
	 */
	public void popViewController(boolean animated) {
		adjustAnimationsForFlipper(animated, false, true, true);
		if (viewControllers.size() > 0) {
			ViewContainter controllerToDestroy = viewControllers.pop();
			controllerToDestroy.viewWillDisappear();

			popPreviousController = controllerToDestroy;
			popPreviousController.setNavigationController(null);
			showPrevious();
			removeView(controllerToDestroy.getMainView());

			if (viewControllers.size() > 0) {
				viewControllers.peek().viewWillAppear();
			}

			if (!animated) {
				popAnimationListener.onAnimationEnd(null);
			}
		}
		System.gc();
		notifyListener();
	}

	/**
	 * Replaces any earlier listener; null gives a reference that notifyListener ignores.
	 */
	public void setListener(NavigationViewContainerListener listener) {
		this.listener = new WeakReference<NavigationViewContainerListener>(listener);
	}
}
