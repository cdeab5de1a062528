/*
 * Turns scrolling to the end of the list into paged loading. The view registers itself as its own
 * scroll listener and forwards every event to a listener the caller sets. One flag keeps only one
 * load in flight until the caller reports completion.
 */
package com.sybenex.sdk.loadmorelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sybenex.sdk.R;

/**
 * A ListView that asks its OnLoadMoreListener for more rows when it is scrolled to its last row,
 * showing a progress footer until onLoadMoreComplete() is called.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnScrollListener mOnScrollListener;
    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean mIsLoadingMore = false;
    private View mProgressBarLoadMore;

    public LoadMoreListView(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflated with this list as parent so the footer gets list layout params, but not
        // attached; addFooterView attaches it.
        mProgressBarLoadMore = LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
        addFooterView(mProgressBarLoadMore);
        // Calls the superclass directly, because the override below only stores the caller's
        // listener.
        super.setOnScrollListener(this);
    }

    /**
     * The caller's listener is kept and handed every scroll event after the load-more check.
     */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer counts in totalItemCount. With 20 rows plus the footer (21 items), first 12
        // and 9 visible gives 21 >= 21, so the load fires. The visibleItemCount check stops a
        // layout pass with nothing shown, where 0 + 0 >= 0.
        if (mOnLoadMoreListener != null && !mIsLoadingMore && visibleItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mIsLoadingMore = true;
            mProgressBarLoadMore.setVisibility(View.VISIBLE);
            mOnLoadMoreListener.onLoadMore();
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public void onLoadMoreComplete() {
        mIsLoadingMore = false;
        mProgressBarLoadMore.setVisibility(View.GONE);
    }
}
