/*
 * Caps this layout's height at a fraction of its parent's height, read from the maxHeightPercent
 * XML attribute. While attached, it listens to the parent's layout changes and shrinks its own
 * layout height whenever it exceeds the cap.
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

    /**
     * Multiplied by the parent height, so 0.5 means half; the default -1 turns the cap off.
     */
    private final float maxHeightPercent;

    public FrameLayoutWithSizeLimit(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FrameLayoutWithSizeLimit, 0, 0);
        maxHeightPercent = a.getFloat(R.styleable.FrameLayoutWithSizeLimit_maxHeightPercent, -1);
        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (getParent() instanceof View) {
            View parent = (View) getParent();
            parent.addOnLayoutChangeListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering here, while the parent is still set, stops the parent calling back into a
        // detached view.
        if (getParent() instanceof View) {
            ((View) getParent()).removeOnLayoutChangeListener(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onLayoutChange(
        View v,
        int left,
        int top,
        int right,
        int bottom,
        int oldLeft,
        int oldTop,
        int oldRight,
        int oldBottom
    ) {
        int currentHeight = getHeight();
        // Example: with a 1000 px parent and a fraction of 0.6 the cap is 600. An 800 px layout is
        // set to 600, while a 500 px one is left unchanged, since it is never grown.
        int maxHeight = (int) (v.getHeight() * maxHeightPercent);

        if (maxHeightPercent >= 0 && maxHeight < currentHeight) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = maxHeight;
            // The next layout pass finds the height equal to the cap, so the condition fails and
            // the update does not repeat.
            setLayoutParams(params);
        }
    }
}
