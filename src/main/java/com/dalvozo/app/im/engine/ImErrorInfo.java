package com.dalvozo.app.im.engine;

public class ImErrorInfo {

	private final int code;
	private final String description;

	public ImErrorInfo(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
