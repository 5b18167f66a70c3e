package com.obviro.reports.api.chart.model;

/**
 * A chart model value that can not be set.
 */
public class ChartException extends Exception {

	private static final long serialVersionUID = 1L;
}
