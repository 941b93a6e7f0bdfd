package com.qq.buy.common.ui;

/**
 * Receives a boolean each time a view's visibility changes.
 */
public interface VisibilityListener {
    /**
     * Triggered when the visibility of the view control is changed.
     *
     * @param isVisible the new visibility state
     */
    public void onVisibilityChanged(boolean isVisible);
}
