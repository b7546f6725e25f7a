/*
 * Logged-in user's record, covering login credentials, group membership, contact details and role.
 * Every field is a String with a plain getter and setter. The class validates and derives nothing,
 * so values that look numeric, such as the group level, stay text.
 */
package com.caltevo.haieryl.bean;

/**
 * 登录用户
 */
public class UserBean {
	private String userName;
	private String password;
	private String groupId;
	/**
	 * groupLevel is a string, not a number, so any numeric comparison of levels must parse it
	 * first.
	 */
	private String groupLevel;
	private String groupName;
	private String openId;
	private String realName;
	/**
	 * msisdn is kept as text exactly as set. Utils.isMobileNO can check it against the 11-digit
	 * mobile format.
	 */
	private String msisdn;
	private String roleType;
	private String userSecret;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupLevel() {
		return groupLevel;
	}

	public void setGroupLevel(String groupLevel) {
		this.groupLevel = groupLevel;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getRoleType() {
		return roleType;
	}

	public void setRoleType(String roleType) {
		this.roleType = roleType;
	}

	public String getUserSecret() {
		return userSecret;
	}

	public void setUserSecret(String userSecret) {
		this.userSecret = userSecret;
	}
}
