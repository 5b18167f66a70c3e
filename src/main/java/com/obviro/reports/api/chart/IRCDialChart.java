/*
 * A chart type that adds no methods to IRCBaseChart.
 */
package com.obviro.reports.api.chart;

public interface IRCDialChart extends IRCBaseChart {
}
