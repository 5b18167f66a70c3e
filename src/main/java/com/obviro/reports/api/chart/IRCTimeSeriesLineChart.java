package com.obviro.reports.api.chart;

import com.obviro.reports.api.chart.model.ChartEntity;
import com.obviro.reports.api.chart.model.ChartTimeLinePoint;

public interface IRCTimeSeriesLineChart extends IRCBaseChart {

	void addLine(ChartEntity<ChartTimeLinePoint<Number>> pChartEntity);

	void addLine(ChartEntity<ChartTimeLinePoint<Number>> pChartEntity, int pDatasetIndex);

	/**
	 * @return the index of the new range axis, -1 before createChart
	 */
	int addAxis(String pAxisName, boolean pIntegerTicks);

	/**
	 * @return the index of the new dataset, -1 before createChart
	 */
	int addDataset(int pAxisIndex);

	void setOverrideTimeFormat(boolean pOverride);
}
