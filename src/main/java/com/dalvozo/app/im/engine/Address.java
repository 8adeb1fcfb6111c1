package com.dalvozo.app.im.engine;

public abstract class Address {

	/** The bare address, e.g. 99001122@im.example. */
	public abstract String getAddress();

	/** The user part, before the '@'. */
	public String getUser() {
		String address = getAddress();
		int at = address.indexOf('@');
		return at < 0 ? address : address.substring(0, at);
	}
}
