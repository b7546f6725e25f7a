/*
 * One health-check record. It holds identity and report fields, each vital sign paired with an int
 * flag, free-text ECG and blood results, and a raw ECG trace string. The identity fields, the
 * report number, the creation date and every flag have getters only, so they cannot be changed
 * through this class. The measured values, the result texts, the trace and userId have setters, so
 * code can fill them in from a new measurement.
 */
package com.caltevo.haieryl.bean;

/**
 * 体检记录
 */
public class HealthRecordBean {
	/**
	 * checkId and userId are longs, the same type as userId in CustomerBean.
	 */
	private long checkId;
	private long userId;
	private String reportNo;
	private String createDate;
	private String nickName;
	private int sex;
	private int age;
	private int systolic;// 收缩压
	private int systolicFlag;// 1 偏低 2 偏高
	private int disastolic;// 舒张压
	private int disastolicFlag;
	private int pulse;// 脉率
	private int pulseFlag;
	/**
	 * Oxygen, temperature and blood sugar are doubles because they carry decimals, unlike the int
	 * pressure and pulse readings.
	 */
	private double oxygen;// 血氧
	private int oxygenFlag;
	private double temperature;// 体温
	private int temperatureFlag;
	private double bloodSugar;// 血糖
	private int bloodSugarFlag;
	/**
	 * The suggestion text has no setter, although the blood-sugar value beside it does.
	 */
	private String bloodSugarSuggest;
	private String ecgResult;
	private String bloodResult;
	/**
	 * The whole ECG trace is kept as one string. This class does not fix how the samples are
	 * encoded inside it.
	 */
	private String eckTrackStr;// 心电数据

	public long getCheckId() {
		return checkId;
	}

	public long getUserId() {
		return userId;
	}

	/**
	 * userId can be set although checkId cannot, so a record built in code can be tied to a
	 * customer.
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getReportNo() {
		return reportNo;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getNickName() {
		return nickName;
	}

	public int getSex() {
		return sex;
	}

	public int getAge() {
		return age;
	}

	public int getSystolic() {
		return systolic;
	}

	public void setSystolic(int systolic) {
		this.systolic = systolic;
	}

	public int getSystolicFlag() {
		return systolicFlag;
	}

	public int getDisastolic() {
		return disastolic;
	}

	public void setDisastolic(int disastolic) {
		this.disastolic = disastolic;
	}

	public int getDisastolicFlag() {
		return disastolicFlag;
	}

	public int getPulse() {
		return pulse;
	}

	public void setPulse(int pulse) {
		this.pulse = pulse;
	}

	public int getPulseFlag() {
		return pulseFlag;
	}

	public double getOxygen() {
		return oxygen;
	}

	public void setOxygen(double oxygen) {
		this.oxygen = oxygen;
	}

	public int getOxygenFlag() {
		return oxygenFlag;
	}

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public int getTemperatureFlag() {
		return temperatureFlag;
	}

	public double getBloodSugar() {
		return bloodSugar;
	}

	public void setBloodSugar(double bloodSugar) {
		this.bloodSugar = bloodSugar;
	}

	public int getBloodSugarFlag() {
		return bloodSugarFlag;
	}

	public String getBloodSugarSuggest() {
		return bloodSugarSuggest;
	}

	public String getEcgResult() {
		return ecgResult;
	}

	public void setEcgResult(String ecgResult) {
		this.ecgResult = ecgResult;
	}

	public String getBloodResult() {
		return bloodResult;
	}

	public void setBloodResult(String bloodResult) {
		this.bloodResult = bloodResult;
	}

	public String getEckTrackStr() {
		return eckTrackStr;
	}

	public void setEckTrackStr(String eckTrackStr) {
		this.eckTrackStr = eckTrackStr;
	}
}
