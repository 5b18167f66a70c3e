package com.obviro.transport.beans;

import java.util.HashMap;
import java.util.Map;

/**
 * A row of data: attributes by name.
 */
public class BeanEntity {

	private Map<String, BeanAttribute> attributes = new HashMap<String, BeanAttribute>();

	public void addAttribute(BeanAttribute pAttribute) {
		attributes.put(pAttribute.getName(), pAttribute);
	}

	/**
	 * @return the attribute of that name, or null when the entity has none
	 */
	public BeanAttribute getAttribute(String pName) {
		return attributes.get(pName);
	}
}
