/*
 * Static helpers that animate a view's layout height, or a ViewWeightWrapper's weight, from the
 * current value to a target over the given duration.
 */
package com.yh.dunno.helpers;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.yh.dunno.wrappers.ViewWeightWrapper;

public class AnimationHelper {

    /**
     * Starts from the view's current measured height. Each frame writes the animated int into the
     * layout params and requests a layout, so the view is re-measured at every step. For example,
     * 0 to 200 over 300 ms eases in and out.
     */
    public static void animateHeight(final View view, final int targetHeight, final long milliseconds) {
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(view.getHeight(), targetHeight)
                .setDuration(milliseconds);
        valueAnimator.addUpdateListener(animation -> {
            final Integer value = (Integer) animation.getAnimatedValue();
            view.getLayoutParams().height = value.intValue();
            view.requestLayout();
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(valueAnimator);
        animatorSet.start();
    }

    public static void animateWeight(final ViewWeightWrapper viewWeightWrapper, final float targetWeight, final long milliseconds) {
        // ObjectAnimator sets the property named "weight" by reflection, so the wrapper needs a
        // setWeight(float) method. The animation starts from getWeight() and uses the default
        // interpolator.
        final ObjectAnimator valueAnimator = ObjectAnimator.ofFloat(viewWeightWrapper, "weight",
                new float[]{viewWeightWrapper.getWeight(), targetWeight});
        valueAnimator.setDuration(milliseconds);
        valueAnimator.start();
    }
}
