/*
 * An abstract user address; subclasses supply its bare string form.
 */
package com.dalvozo.app.im.engine;

public abstract class Address {

	/** The bare address, e.g. 99001122@im.example. */
	public abstract String getAddress();
}
