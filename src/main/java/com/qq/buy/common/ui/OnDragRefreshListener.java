package com.qq.buy.common.ui;

/**
 * Follows the states of a drag-to-refresh footer, see DragToRefreshScrollView.
 */
public interface OnDragRefreshListener {
    /** The footer is being pulled, not yet far enough to refresh. */
    public void onPullingToRefresh();

    /** The footer is pulled far enough; releasing now refreshes. */
    public void onReleasingToRefresh();

    /** Released past the threshold: the refresh runs. */
    public void onRefreshing();

    /** Released before the threshold: nothing is refreshed. */
    public void onPulledWithoutRefresh();
}
