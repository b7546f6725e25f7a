/*
 * Payload parts stay raw Gson JsonElement trees, so each caller parses them into its own type.
 */
package com.caltevo.haieryl.bean;

import com.google.gson.JsonElement;

/**
 * 接口返回的统一格式
 */
public class ResponseBean {
	/** 0 成功 */
	public int status;
	public String msg;
	public JsonElement obj;
	public JsonElement pageInfo;
	public JsonElement list;
	public JsonElement object;
}
