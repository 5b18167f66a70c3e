package com.obviro.common.binder;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Hands out the implementation bound to an interface through a
 * META-INF/services registration.
 */
public class Factory {

	/**
	 * @param pInterface the interface to look up
	 * @return an instance of the first implementation registered for it, or null when none is
	 */
	public static Object getInstance(Class<?> pInterface) {
		Iterator<?> _implementations = ServiceLoader.load(pInterface).iterator();
		return _implementations.hasNext() ? _implementations.next() : null;
	}
}
