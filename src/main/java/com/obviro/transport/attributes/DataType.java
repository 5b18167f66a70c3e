package com.obviro.transport.attributes;

/**
 * The data types of bean attributes, each with its numeric type code.
 */
public enum DataType {
	STRING(1), INTEGER(2), DATE(3), LONG(8), FLOAT(9), DOUBLE(10), DECIMAL(18), GRAPHIC(20), SET(21);

	private final int type;

	private DataType(int pType) {
		type = pType;
	}

	public int type() {
		return type;
	}
}
