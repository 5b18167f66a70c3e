package com.obviro.reports.api.chart;

/**
 * A chart that builds a JFreeChart.
 */
public interface IRCBaseChart {

	/**
	 * @return the built chart, a JFreeChart or the bytes of an image
	 */
	Object getChart();

	/**
	 * Builds the chart from the data added so far.
	 */
	void createChart();

	void setShow3D(boolean pShow3D);
}
