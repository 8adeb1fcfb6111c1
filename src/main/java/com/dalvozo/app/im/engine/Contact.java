/*
 * A mutable holder for a user's address, name, greeting, profile fields and Facebook data. Only
 * the address is fixed at construction; the public ints are written directly by other code.
 */
package com.dalvozo.app.im.engine;

/**
 * A user as the contact list knows them. sub_type: 0 none, 2 request sent, 3 request received,
 * 4 friends.
 */
public class Contact {

	private final Address address;
	private String name;
	private String greeting;
	private String status;
	private String gender;
	private String region;
	/**
	 * setFacebookInfo stores the caller's array itself, not a copy, so later changes to that array
	 * show here.
	 */
	private String[] facebookInfo;

	public int sub_type;
	public int contact_type;
	public int favor;

	public Contact(Address address, String name) {
		this.address = address;
		this.name = name;
	}

	public Address getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGreeting(String greeting) {
		this.greeting = greeting;
	}

	public void setProfile(String status, String gender, String region) {
		this.status = status;
		this.gender = gender;
		this.region = region;
	}

	public void setFacebookInfo(String[] info) {
		facebookInfo = info;
	}
}
