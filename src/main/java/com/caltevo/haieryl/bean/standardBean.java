/*
 * Same shape as ReferenceBean, but the code and both bounds are strings that callers must parse
 * before numeric use.
 */
package com.caltevo.haieryl.bean;

/**
 * 统计图表的指标标准
 */
public class standardBean {
	private String standardCode;
	private String minValue;
	private String maxValue;

	public String getStandardCode() {
		return standardCode;
	}

	public String getMinValue() {
		return minValue;
	}

	public String getMaxValue() {
		return maxValue;
	}
}
