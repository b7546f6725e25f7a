/*
 * A ListView that can report when it has been scrolled to its end and can optionally grow to its
 * full content height. Registering an OnLoadListener makes the view its own scroll listener.
 * onScroll then fires onLoading() once the last row is visible and sets the loading flag. The
 * caller must clear that flag with setLoading(false) before another load can fire.
 */
package com.selnetix.jutils.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.selnetix.jutils.common.views.refreshlayout.OnLoadListener;

public class JListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * When true, onMeasure ignores the parent's height limit so the list lays out all rows at
	 * once.
	 */
	private boolean mExpandable = false;
	private OnLoadListener mOnLoadListener;
	private boolean mLoadable = false;
	/**
	 * Blocks repeated onLoading calls while a load is in progress; only setLoading(false) clears
	 * it.
	 */
	private boolean mLoading = false;

	public JListView(Context context) {
		super(context);
	}

	public JListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OnLoadListener getOnLoadListener() {
		return mOnLoadListener;
	}
	/**
	 * Also turns loading on and installs this view as the scroll listener, replacing any scroll
	 * listener set earlier.
	 */
	public void setOnLoadListener(OnLoadListener onLoadListener) {
		mLoadable = true;
		mOnLoadListener = onLoadListener;
		setOnScrollListener(this);
	}
	public boolean isExpandable() {
		return mExpandable;
	}
	public void setExpandable(boolean expandable) {
		mExpandable = expandable;
	}

	public void setLoadable(boolean loadable) {
		mLoadable = loadable;
	}
	public boolean getLoadable() {
		return mLoadable;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mExpandable) {
			// Measure with a very large AT_MOST height so every row is laid out
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Skips when a load is pending, loading is off, or nothing is laid out yet.
		if (mLoading == true || mLoadable == false || visibleItemCount == 0) {
			return;
		}
		// Example: first visible 10, 5 visible, 15 total gives 15 >= 15, so a load starts.
		if (mLoadable && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
			if (mOnLoadListener != null) {
				setLoading(true);
				mOnLoadListener.onLoading();
			}
		}
	}

	public boolean isLoading() {
    	return mLoading;
    }

    public void setLoading(boolean loading) {
    	mLoading = loading;
    }
}
