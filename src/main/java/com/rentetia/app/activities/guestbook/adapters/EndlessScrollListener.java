package com.rentetia.app.activities.guestbook.adapters;

import android.widget.AbsListView;

/**
 * Scroll listener for lists that load their content page by page: when the last visible row comes
 * within visibleThreshold rows of the end, onLoadMore is called once, and not again until the list
 * has grown (the next page arrived) or was emptied.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private int mVisibleThreshold;
    private int mCurrentPage = 0;
    private int mPreviousTotalItemCount = 0;
    private boolean mLoading = true;

    public EndlessScrollListener(int visibleThreshold) {
        mVisibleThreshold = visibleThreshold;
    }

    /**
     * Asks for the next page. page counts the pages loaded so far plus one; totalItemsCount is the
     * list's current item count.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list shrank (e.g. a refresh reset it): start counting again.
        if (totalItemCount < mPreviousTotalItemCount) {
            mCurrentPage = 0;
            mPreviousTotalItemCount = totalItemCount;
            mLoading = totalItemCount == 0;
        }
        // The list grew: the page asked for has arrived.
        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
            mCurrentPage++;
        }
        if (!mLoading && firstVisibleItem + visibleItemCount + mVisibleThreshold >= totalItemCount) {
            mLoading = true;
            onLoadMore(mCurrentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
