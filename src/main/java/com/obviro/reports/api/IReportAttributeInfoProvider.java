package com.obviro.reports.api;

import com.obviro.transport.beans.AttributeInfo;

import java.util.Map;

/**
 * Describes the columns of a data provider's records.
 */
public interface IReportAttributeInfoProvider {

	/**
	 * @return the attribute name of each column, in record order
	 */
	String[] getFieldBindNames();

	/**
	 * @return the map of column name to attribute, in record order
	 */
	Map<String, AttributeInfo> getAttributes();

	/**
	 * @return the position of the column in a record, or -1 when there is no such column
	 */
	int getAttributeRecordIndex(String pColumnName);
}
