/*
 * A SwipeRefreshLayout that adds pull-to-bottom loading to its first AbsListView child. On the
 * first measure or layout pass that finds children, it locates that child, adds a hidden progress
 * footer when it is a ListView, and subscribes to its scroll events. Reaching the last data row
 * sets the loading state, which shows the footer or a toast, and calls
 * OnLoadingListener.onLoading(). Callers end a load with setLoading(false). autoRefresh starts a
 * swipe refresh from code by reading the superclass's registered refresh listener.
 */
package com.selnetix.jutils.common.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selnetix.jutils.common.utils.JToast;

import java.lang.reflect.Field;

public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {
	private AbsListView mAbsListView;
	private View mLoadingView;
	private OnLoadingListener listener;
	private boolean isLoading = false;
	/**
	 * Set once initView runs with children present, so the footer and scroll listener are
	 * installed only once.
	 */
	private boolean mFindedAbsListView = false;

	private boolean mLoadable = true;//此值与是否有数据无关，只控制是否允许上拉到底加载

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Created up front so initView can attach it as the footer on the first pass.
		mLoadingView = createLoadingView(context);
	}

	public RefreshLayout(Context context) {
		super(context);
		mLoadingView = createLoadingView(context);
	}

	/**
	 * If there are no children yet, the flag stays false and the next measure or layout pass tries
	 * again.
	 */
	private void initView() {
		if (getChildCount() > 0) {
			mFindedAbsListView = true;
			findAbsListView();
			// Non-ListView children get no footer; setLoading shows a toast for them instead.
			if (mAbsListView instanceof ListView) {
				setLoadingViewGone();
				((ListView) mAbsListView).addFooterView(mLoadingView);
				((ListView) mAbsListView).setFooterDividersEnabled(false);
			}
			if (mAbsListView != null) {
				mAbsListView.setOnScrollListener(this);// AbsListView的实现类添加ScrollListener
			}
		} else {
			return;
		}
	}

	/**
	 * 查找AbsListView实现类
	 */
	private void findAbsListView() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AbsListView) {
				mAbsListView = (AbsListView) child;
				break;
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Both onMeasure and onLayout try setup, because children may only be present after
		// inflation; whichever pass first sees them does it.
		if(mFindedAbsListView == false){
			initView();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(mFindedAbsListView == false){
			initView();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (isLoading == true || mLoadable == false) {
			return;
		}
		// With a footer added, getAdapter() returns the wrapping adapter, whose count includes the
		// footer. Hence the -1 for ListView. Example: 20 rows plus the footer gives a count of 21,
		// so a last visible position of 20 triggers a load.
		if(mAbsListView.getAdapter() != null && mAbsListView.getAdapter().getCount() >1 &&  mLoadable) {
			int last = mAbsListView.getLastVisiblePosition();
			if (last >= mAbsListView.getAdapter().getCount() - (mAbsListView instanceof ListView? 1:0)) {// 滚到底部了
				if (listener != null) {
					setLoading(true);
					listener.onLoading();
				}
			}
		}
	}

	public void setOnLoadingListener(OnLoadingListener listener) {
		this.listener = listener;
	}
	/**
	 * 设置加载是否可用
	 * @param loadable
	 */
	public void setLoadable(boolean loadable) {
		mLoadable = loadable;
	}

    /**
     * Called with true from onScroll; callers call it with false when their load ends, which hides
     * the footer and re-enables loading.
     */
    public void setLoading(boolean loading) {
    	if(loading){
    		isLoading = true;
    		if(mAbsListView instanceof ListView){
    			setLoadingViewVisibity();
    		}else {
    			JToast.show("正在加载...");
			}
		}else {
			if(mAbsListView instanceof ListView){
				setLoadingViewGone();
			}
			isLoading = false;
		}
    }

	/**
	 * 设置自定义加载状态视图，注意隐藏和显示
	 * @param loadingView
	 */
	public void setLoadingView(View loadingView) {
		mLoadingView = loadingView;
	}

	/**
	 * Create view footer
	 * @param context
	 * @return
	 */
	private View createLoadingView(Context context) {
		RelativeLayout relativeLayout = new RelativeLayout(context);
		// AbsListView.LayoutParams are used because the container becomes a list footer row; the
		// progress bar is centered inside it.
		android.widget.AbsListView.LayoutParams absParams = new android.widget.AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		relativeLayout.setLayoutParams(absParams);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(false);
		progressBar.setLayoutParams(layoutParams);
		relativeLayout.addView(progressBar);
		return relativeLayout;
	}

    /**
     * 显示加载中....
     */
    private void setLoadingViewVisibity() {
    	mLoadingView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏加载条
     */
    private void setLoadingViewGone() {
    	mLoadingView.setVisibility(View.GONE);
    }

    public interface OnLoadingListener {
        // 下拉到底部时触发
        void onLoading();
    }

	/**
	 * setRefreshing not triggered by swipe gesture.
	 */
	public void autoRefresh(boolean autoRefreshOnViewCreated) {
		// Reads the superclass's private mListener field by reflection. Any failure, such as the
		// field being absent, is printed and ignored, and no refresh happens.
		try {
			// 通过反射取得SwipeRefreshLayout中注册的刷新监听
			Field listenerField = SwipeRefreshLayout.class.getDeclaredField("mListener");
			listenerField.setAccessible(true);
			final SwipeRefreshLayout.OnRefreshListener listener = (OnRefreshListener) listenerField.get(this);
			if (listener != null) {
				if (autoRefreshOnViewCreated) {
					// 等待首次布局完成后再刷新
					getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressLint("NewApi")
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} else {
								getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
							RefreshLayout.this.setRefreshing(true);
							listener.onRefresh();
						}
					});
				} else {
					// setRefreshing(true) only shows the spinner and does not notify the listener,
					// so onRefresh is called directly.
					RefreshLayout.this.setRefreshing(true);
					listener.onRefresh();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
