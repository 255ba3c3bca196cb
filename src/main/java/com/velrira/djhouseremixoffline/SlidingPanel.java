/*
 * A LinearLayout that, on hide(), plays the animation loaded from R.anim.fade and then sets itself
 * GONE through hideListener. The animation is built once in the constructor and reused on every
 * hide() call. Its length comes from the view's styled attribute and defaults to 300 milliseconds.
 * SavedState carries the visibility through saved instance state, so a hidden panel stays hidden
 * after the view is recreated.
 */
package com.velrira.djhouseremixoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    /**
     * Only the end callback acts, because GONE must wait until the animation has finished, or the
     * panel would vanish before it is seen fading.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of R.styleable.SlidingPanel; when the layout omits it,
        // 300 is used, the same as the field's starting value.
        duration = styledAttributes.getInt(0, 300);
        styledAttributes.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(hideListener);
    }

    /**
     * Fades the panel out; hideListener sets it GONE when the fade ends.
     */
    public void hide() {
        startAnimation(fadeAnimation);
    }

    /**
     * The visibility is kept, so a panel that has hidden itself stays hidden when its screen is
     * recreated.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Unwraps the parent's state so LinearLayout gets back the object it saved itself, then
        // applies the stored visibility.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    /**
     * Wraps the parent's saved state and adds one int; reading must follow the write order, parent
     * fields first and visibility last.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }
    }
}
