package com.yh.dunno.interfaces;

/**
 * Told when its screen is shown or hidden.
 */
public interface IOnDisplayAware {
    void setOnDisplay(boolean display);
}
