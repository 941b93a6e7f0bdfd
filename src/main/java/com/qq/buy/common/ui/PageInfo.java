package com.qq.buy.common.ui;

/**
 * Paging state shared by a refreshable list and its listener: the index of the page to load next,
 * and whether that page exists.
 */
public class PageInfo {
    private int pageIndex = 0;
    private boolean hasNexPage = false;

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public boolean isHasNexPage() {
        return hasNexPage;
    }

    public void setHasNexPage(boolean hasNexPage) {
        this.hasNexPage = hasNexPage;
    }
}
