package com.obviro.reports.api.chart.model;

public class ChartException extends Exception {

	private static final long serialVersionUID = 1L;

	public ChartException(String pMessage) {
		super(pMessage);
	}
}
