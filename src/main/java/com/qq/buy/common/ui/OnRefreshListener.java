package com.qq.buy.common.ui;

/**
 * Told by ScrollToRefreshListView or ScrollToRefreshScrollView that the next page should be loaded.
 */
public interface OnRefreshListener {
    /**
     * @param curPageInfo the list's latest page info; its index is the page to load
     */
    public void onRefreshing(PageInfo curPageInfo);
}
