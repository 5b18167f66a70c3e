package com.obviro.reports.api.chart.model;

/**
 * The value of a pie slice.
 */
public class ChartPiePoint<T> {

	private T value;

	public T getValue() {
		return value;
	}

	public void setValue(T pValue) {
		value = pValue;
	}
}
