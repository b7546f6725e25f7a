package com.caltevo.haieryl.bean;

/**
 * 分页信息
 */
public class PageInfo {
	/** 总页数 */
	public int allPageNum;
}
