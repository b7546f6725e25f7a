/*
 * Normal reference range for one indicator code. The bounds are boxed Doubles, so a missing
 * minimum or maximum stays null instead of 0.
 */
package com.caltevo.haieryl.bean;

/**
 * 指标正常参考值
 */
public class ReferenceBean {
	private int standardCode;
	private Double minValue;
	private Double maxValue;

	public int getStandardCode() {
		return standardCode;
	}

	public Double getMinValue() {
		return minValue;
	}

	public Double getMaxValue() {
		return maxValue;
	}
}
