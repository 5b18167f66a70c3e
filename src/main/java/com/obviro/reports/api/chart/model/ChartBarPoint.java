package com.obviro.reports.api.chart.model;

/**
 * The value of a bar, in the series of that id.
 */
public class ChartBarPoint<T> {

	private T value;

	private String seriesId;

	public T getValue() {
		return value;
	}

	public void setValue(T pValue) {
		value = pValue;
	}

	public String getSeriesId() {
		return seriesId;
	}

	public void setSeriesId(String pSeriesId) {
		seriesId = pSeriesId;
	}
}
