/*
 * An XY line chart that adds no methods to IRCBaseChart.
 */
package com.obviro.reports.api.chart;

public interface IRCXYLineChart extends IRCBaseChart {
}
