/*
 * Keeps an address without its resource part and returns it through Address.getAddress.
 */
package com.dalvozo.app.im.plugin.xmpp;

import com.dalvozo.app.im.engine.Address;

public class XmppAddress extends Address {

	private final String address;

	/** Takes a full address and keeps it bare: a "/resource" part is dropped. */
	public XmppAddress(String fullAddress) {
		int slash = fullAddress.indexOf('/');
		address = slash < 0 ? fullAddress : fullAddress.substring(0, slash);
	}

	@Override
	public String getAddress() {
		return address;
	}
}
