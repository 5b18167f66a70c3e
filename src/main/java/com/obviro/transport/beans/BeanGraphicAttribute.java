package com.obviro.transport.beans;

/**
 * An attribute whose value is the reference of an image.
 */
public class BeanGraphicAttribute extends BeanAttribute {

	public BeanGraphicAttribute(String pName, String pImage) {
		super(pName, pImage);
	}

	@Override
	public String getValue() {
		return (String) super.getValue();
	}
}
