/*
 * A chart fed slices one at a time, each a named integer.
 */
package com.obviro.reports.api.chart;

public interface IRCPieChart extends IRCBaseChart {

	void addPieSlice(String pName, int pValue);
}
