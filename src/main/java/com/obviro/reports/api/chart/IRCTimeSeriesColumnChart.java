/*
 * A chart fed whole series of dated numeric points as columns, with a switch to override the time
 * format.
 */
package com.obviro.reports.api.chart;

import com.obviro.reports.api.chart.model.ChartEntity;
import com.obviro.reports.api.chart.model.ChartTimeLinePoint;

public interface IRCTimeSeriesColumnChart extends IRCBaseChart {

	void addColumn(ChartEntity<ChartTimeLinePoint<Number>> pChartEntity);

	void setOverrideTimeFormat(boolean pOverride);
}
