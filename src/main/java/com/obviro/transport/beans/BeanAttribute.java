/*
 * Pairs a name with a value of any type, both fixed at construction.
 */
package com.obviro.transport.beans;

/**
 * A named value of a BeanEntity.
 */
public class BeanAttribute {

	private String name;

	private Object value;

	public BeanAttribute(String pName, Object pValue) {
		name = pName;
		value = pValue;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * A value that is not Comparable throws ClassCastException; null returns null.
	 */
	public Comparable<?> getTypedValue() {
		return (Comparable<?>) value;
	}
}
