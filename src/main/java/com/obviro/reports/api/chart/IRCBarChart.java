/*
 * A chart fed bars one at a time, each an integer in a series.
 */
package com.obviro.reports.api.chart;

public interface IRCBarChart extends IRCBaseChart {

	void addBar(String pName, String pSeries, int pValue);
}
