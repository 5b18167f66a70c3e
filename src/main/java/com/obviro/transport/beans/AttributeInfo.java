package com.obviro.transport.beans;

import com.obviro.transport.attributes.DataType;

/**
 * Describes an attribute: its display name, the name it has on a BeanEntity and its data type.
 */
public class AttributeInfo {

	private String name;

	private String attrName;

	private DataType dataType;

	public AttributeInfo(String pName, String pAttrName, DataType pDataType) {
		name = pName;
		attrName = pAttrName;
		dataType = pDataType;
	}

	public String getName() {
		return name;
	}

	public String getAttrName() {
		return attrName;
	}

	public DataType getDataType() {
		return dataType;
	}

	/**
	 * @return the type code of the data type
	 */
	public int getType() {
		return dataType.type();
	}
}
