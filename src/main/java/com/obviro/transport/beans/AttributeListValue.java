package com.obviro.transport.beans;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The value of a SET attribute: a list of values, ordered against other lists by its text.
 */
public class AttributeListValue extends ArrayList<Comparable<?>> implements Comparable<AttributeListValue> {

	private static final long serialVersionUID = 1L;

	public AttributeListValue(Collection<? extends Comparable<?>> pValues) {
		super(pValues);
	}

	@Override
	public int compareTo(AttributeListValue pOther) {
		return toString().compareTo(pOther.toString());
	}
}
