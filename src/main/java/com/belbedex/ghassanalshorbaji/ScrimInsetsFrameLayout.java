/*
 * Frame layout that paints a drawable over the window inset strips it is given. The drawable comes
 * from the insetForeground attribute. fitSystemWindows stores a copy of the insets and turns
 * drawing on only when a drawable exists, and draw then paints the top, bottom, left and right
 * strips over the children. The drawable's callback is tied to window attachment, so the drawable
 * can ask for redraws only while the view is attached.
 */
package com.belbedex.ghassanalshorbaji;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable scrimDrawable;

	/**
	 * Null until fitSystemWindows runs, and draw paints nothing while it is null.
	 */
	private Rect insets;
	/**
	 * Reused for every strip so that draw allocates nothing per frame.
	 */
	private Rect scrimBounds             = new Rect();
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAttributes(context, attrs, 0);

	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAttributes(context, attrs, defStyle);
	}

	/**
	 * initAttributes
	 *
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle    default style attribute
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Custom attributes
		TypedArray a = context.obtainStyledAttributes(attrs,
													  R.styleable.ScrimInsetsFrameLayout,
													  defStyle, 0);
		if (a == null) {
			return;
		}

		// The TypedArray must be recycled after reading.
		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();

		// Drawing stays off until fitSystemWindows supplies insets, so no scrim is painted before
		// then.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// The children are drawn first so the strips lie on top of them.
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int state = canvas.save();
			// Translating by the scroll offset keeps the strips on the visible edges when the
			// content scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(state);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy is kept so that later changes to the caller's Rect do not alter what draw uses.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true marks the insets as consumed, so they are not passed on to the children.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// As callback, the view is invalidated when the drawable changes; the callback is
			// cleared on detach so the drawable no longer holds the view.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface OnInsetsCallback {
	}
}
