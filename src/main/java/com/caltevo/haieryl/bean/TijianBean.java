/*
 * Pressure and pulse are primitive ints and are 0 if never set. Oxygen, temperature and blood
 * sugar are boxed Doubles and stay null when missing, so callers must check them for null before
 * unboxing.
 */
package com.caltevo.haieryl.bean;

/**
 * 统计图表的一次测量值
 */
public class TijianBean {
	private int systolic;
	private int disastolic;
	private int pulse;
	private Double oxygen;
	private Double temperature;
	private Double bloodSugar;
	private String createDate;

	public int getSystolic() {
		return systolic;
	}

	public int getDisastolic() {
		return disastolic;
	}

	public int getPulse() {
		return pulse;
	}

	public Double getOxygen() {
		return oxygen;
	}

	public Double getTemperature() {
		return temperature;
	}

	public Double getBloodSugar() {
		return bloodSugar;
	}

	public String getCreateDate() {
		return createDate;
	}
}
