/*
 * An ImageView that tints its image with a single color or a color selector, read from its XML
 * attribute or set in code. The tint is applied as a color filter, in SRC_IN mode by default. It
 * uses the list's color for the current drawable state and is reapplied on each state change when
 * the list is stateful.
 */
package com.velrira.djhouseremixoffline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // A state with no match in the list gets color 0, fully transparent, which under
            // SRC_IN hides the image.
            setColorFilter(tintList.getColorForState(getDrawableState(),
                    0), tintMode);
        }
    }


    private void readTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context,
                        attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // A nonzero id means the attribute points at a resource, loaded through
                // AppCompatResources so color selectors resolve; with 0 the attribute is read as a
                // literal color instead.
                int resId = a.getResourceId(0, 0);

                if (resId != 0) {
                    // The resource is a color-selector
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resId);
                } else {
                    // Try fetching directly from the array as a single color
                    tintList = a.getColorStateList(0);
                }
                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // Missing resources leave the view untinted
        }
    }

    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        tintList = tint;
        this.tintMode = tintMode;

        if (tint != null) {
            // Applied at once instead of waiting for a state change, and the given mode replaces
            // SRC_IN for later state-driven updates as well.
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list has one color for every state, which is already applied, so nothing
        // needs redoing.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
