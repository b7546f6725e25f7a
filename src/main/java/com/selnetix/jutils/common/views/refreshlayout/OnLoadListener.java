package com.selnetix.jutils.common.views.refreshlayout;

/**
 * 上拉到底部加载更多的监听
 */
public interface OnLoadListener {
	// 滚动到底部时触发
	void onLoading();
}
