package com.obviro.reports.api.chart.model;

/**
 * An (x, y) point of a line.
 */
public class ChartLinePoint<T> {

	private T xValue;

	private T yValue;

	public T getXValue() {
		return xValue;
	}

	public void setXValue(T pXValue) {
		xValue = pXValue;
	}

	public T getYValue() {
		return yValue;
	}

	public void setYValue(T pYValue) {
		yValue = pYValue;
	}
}
