package com.obviro.reports.api.chart.model;

/**
 * Names the columns of a data provider that a chart reads: the target that names each series,
 * the date and the value.
 */
public class ChartAttributeInfo {

	private String targetIdColumnKey;

	private String dateColumnKey;

	private String attributeValueKey;

	public ChartAttributeInfo(String pTargetIdColumnKey, String pDateColumnKey, String pAttributeValueKey) {
		targetIdColumnKey = pTargetIdColumnKey;
		dateColumnKey = pDateColumnKey;
		attributeValueKey = pAttributeValueKey;
	}

	public String getTargetIdColumnKey() {
		return targetIdColumnKey;
	}

	public String getDateColumnKey() {
		return dateColumnKey;
	}

	public String getAttributeValueKey() {
		return attributeValueKey;
	}

	public void setAttributeValueKey(String pAttributeValueKey) {
		attributeValueKey = pAttributeValueKey;
	}
}
