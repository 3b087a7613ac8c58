/*
 * Mutable result object that the request code fills in; every field can be replaced through its
 * setter.
 */
package com.norrerix.child_watch.bean;

import com.norrerix.child_watch.SBProtocol;

/**
 * Answer of an SBHttpClient request: the code (SBProtocol.OK, FAIL or CON_FAIL), the server's msg
 * and the parsed data. A response whose request failed before an answer was read keeps CON_FAIL.
 */
public class SResponse {
	private int code = SBProtocol.CON_FAIL;
	private String msg;
	/**
	 * Typed as Object, so the caller casts it to whatever the request parsed. It stays null until
	 * set.
	 */
	private Object result;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
