package com.yh.dunno.wrappers;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Exposes a LinearLayout child's weight as the property "weight", so an ObjectAnimator can
 * animate it.
 */
public class ViewWeightWrapper {

    private final View view;
    private final float originalWeight;

    public ViewWeightWrapper(View view) {
        this.view = view;
        this.originalWeight = getWeight();
    }

    public float getWeight() {
        return ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
    }

    public void setWeight(float weight) {
        ((LinearLayout.LayoutParams) view.getLayoutParams()).weight = weight;
        view.requestLayout();
    }

    public float getOriginalWeight() {
        return originalWeight;
    }
}
