package com.cg.utils.net.status;

/**
 * A status code with the message that describes it.
 */
public class Status {

	public int code;

	public String message;

	public Status() {
	}

	public Status(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}
}
