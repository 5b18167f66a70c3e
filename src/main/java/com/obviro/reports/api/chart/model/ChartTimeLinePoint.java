package com.obviro.reports.api.chart.model;

import java.util.Date;

/**
 * A point of a time line: its date is its X value.
 */
public class ChartTimeLinePoint<T> {

	private Date date;

	private T yValue;

	public Date getXValue() {
		return date;
	}

	public void setXValue(Date pDate) {
		date = pDate;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date pDate) {
		date = pDate;
	}

	public T getYValue() {
		return yValue;
	}

	public void setYValue(T pYValue) {
		yValue = pYValue;
	}
}
