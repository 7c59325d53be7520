/*
 * Caps this frame's height at a fraction of its parent's height, with the fraction read from the
 * maxHeightPercent XML attribute. While attached, the view listens for layout changes on its
 * parent and removes that listener on detach. After each parent layout pass it compares its own
 * height with the parent's height times the fraction, and lowers its layout params when it is
 * taller.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.pelraro.lanrabex.R;

public class FrameLayoutWithSizeLimit extends FrameLayout implements View.OnLayoutChangeListener {
	/**
	 * Multiplier applied to the parent's height, so 0.5 means half of it. The -1 default, used
	 * when the attribute is unset, turns the cap off.
	 */
	private float maxHeightPercent;

	public FrameLayoutWithSizeLimit(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.FrameLayoutWithSizeLimit, 0, 0);
		maxHeightPercent = typedArray.getFloat(
				R.styleable.FrameLayoutWithSizeLimit_maxHeightPercent, -1);
		typedArray.recycle();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (getParent() instanceof View) {
			((View) getParent()).addOnLayoutChangeListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (getParent() instanceof View) {
			((View) getParent()).removeOnLayoutChangeListener(this);
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
							   int oldLeft, int oldTop, int oldRight, int oldBottom) {
		final int height = getHeight();
		final int maxHeight = (int) (v.getHeight() * maxHeightPercent);
		// Example: a parent of 1000 px with 0.4 gives maxHeight 400, so a 600 px frame is set to
		// 400 while a 300 px one is left alone. This method only ever lowers the height.
		if (maxHeightPercent >= 0 && maxHeight < height) {
			final ViewGroup.LayoutParams layoutParams = getLayoutParams();
			layoutParams.height = maxHeight;
			setLayoutParams(layoutParams);
		}
	}
}
