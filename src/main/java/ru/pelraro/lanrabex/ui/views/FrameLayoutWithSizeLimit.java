/*
 * Caps this frame's height at a fraction of its parent's height. When attached to a window, it
 * registers itself as a layout-change listener on its parent and removes that listener on detach.
 * After each parent layout, it compares its own height with the parent's height times the
 * maxHeightPercent attribute, and lowers its layout-params height when it is taller.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.R;

public class FrameLayoutWithSizeLimit extends FrameLayout implements View.OnLayoutChangeListener {
    public final float maxHeightPercent;

    public FrameLayoutWithSizeLimit(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FrameLayoutWithSizeLimit, 0, 0);
        // Defaults to -1 when the attribute is absent, which onLayoutChange treats as no limit.
        maxHeightPercent = typedArray.getFloat(R.styleable.FrameLayoutWithSizeLimit_maxHeightPercent, -1f);
        typedArray.recycle();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (getParent() instanceof View) {
            ((View) getParent()).addOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (getParent() instanceof View) {
            ((View) getParent()).removeOnLayoutChangeListener(this);
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
        final int height = getHeight();
        // Example: parent 1000 px tall and percent 0.45 gives 450; the int cast truncates toward
        // zero.
        final int maxHeight = (int) (v.getHeight() * maxHeightPercent);
        // a negative percent (attribute not set) means no limit
        if (maxHeightPercent >= 0 && maxHeight < height) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            // Only ever lowers the height; nothing here raises it again if the parent later grows.
            layoutParams.height = maxHeight;
            // setLayoutParams requests a new layout, which can fire this listener again, but then
            // height equals maxHeight and the condition is false, so it does not loop.
            setLayoutParams(layoutParams);
        }
    }
}
