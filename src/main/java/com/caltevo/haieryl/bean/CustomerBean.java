/*
 * Serializable record of one customer's profile. userId has a getter but no setter in this class,
 * so it can only be filled some other way than these setters, while every other field can also be
 * changed through its setter.
 */
package com.caltevo.haieryl.bean;

import java.io.Serializable;

/**
 * 客户
 */
public class CustomerBean implements Serializable {
	/**
	 * A fixed serialization version; changing it makes instances serialized with the old value
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private long userId;
	private String nickName;
	private String msisdn;
	private int sex;// 1 男 2 女
	private String birthday;// 列表中为毫秒数
	private int height;
	/**
	 * Weight is a double and height an int, so only weight can carry a fractional part.
	 */
	private double weight;
	private String idCard;
	private String address;

	public long getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
