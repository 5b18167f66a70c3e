package com.obviro.reports.api.chart;

/**
 * The chart types and their codes.
 */
public enum ChartType {
	XY_LINE(1), TIME_SERIES_LINE(2), TIME_SERIES_COLUMN(3), COLUMN(4), BAR(8), PIE(16);

	private final int type;

	private ChartType(int pType) {
		type = pType;
	}

	public int type() {
		return type;
	}
}
