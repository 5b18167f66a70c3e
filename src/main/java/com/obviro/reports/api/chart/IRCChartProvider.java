/*
 * Builds charts from a data provider's records, reading the columns named by a ChartAttributeInfo.
 */
package com.obviro.reports.api.chart;

import com.obviro.reports.api.IReportDataProvider;
import com.obviro.reports.api.chart.model.ChartAttributeInfo;
import com.obviro.reports.api.exceptions.ReportValidationException;

import java.util.Map;

/**
 * Makes charts from the records of a data provider.
 */
public interface IRCChartProvider {

	IRCBaseChart createChart(IReportDataProvider pDataSource, Map<String, Object> pAdvRptSettingsMap,
			Map<String, Object> pChartSettings, ChartAttributeInfo pChartAttributeInfo)
			throws ReportValidationException, Exception;

	/**
	 * Takes the chart type as a ChartType; the other overload has none, so its type must come from
	 * its other arguments.
	 */
	IRCBaseChart createChart(ChartType pChartType, IReportDataProvider pDataSource,
			Map<String, Object> pAdvRptSettingsMap, Map<String, Object> pChartSettings,
			ChartAttributeInfo pChartAttributeInfo) throws ReportValidationException, Exception;
}
