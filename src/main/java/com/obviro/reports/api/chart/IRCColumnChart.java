/*
 * A chart fed columns one at a time, each an integer in a series.
 */
package com.obviro.reports.api.chart;

public interface IRCColumnChart extends IRCBaseChart {

	void addColumn(String pName, String pSeries, int pValue);
}
