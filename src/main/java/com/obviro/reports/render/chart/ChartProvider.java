package com.obviro.reports.render.chart;

import com.obviro.reports.api.IReportDataProvider;
import com.obviro.reports.api.RCImageRenderer;
import com.obviro.reports.api.chart.ChartType;
import com.obviro.reports.api.chart.IRCBarChart;
import com.obviro.reports.api.chart.IRCBaseChart;
import com.obviro.reports.api.chart.IRCChartProvider;
import com.obviro.reports.api.chart.IRCColumnChart;
import com.obviro.reports.api.chart.IRCPieChart;
import com.obviro.reports.api.chart.IRCTimeSeriesColumnChart;
import com.obviro.reports.api.chart.IRCTimeSeriesLineChart;
import com.obviro.reports.api.chart.model.ChartAttributeInfo;
import com.obviro.reports.api.chart.model.ChartEntity;
import com.obviro.reports.api.chart.model.ChartTimeLinePoint;
import com.obviro.reports.api.exceptions.ReportValidationException;
import com.obviro.reports.render.datasource.BeanEntityReportDataProvider;
import com.obviro.transport.beans.AttributeInfo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Chart Factory class used for creating charts.
 *  
 */
public class ChartProvider implements IRCChartProvider {
	private static Logger LOG = Logger.getLogger(ChartProvider.class);
	// Column Index template constants for pie charts
	private static final int PIE_LABEL_COLUMN = 0;
	private static final int PIE_VALUE_COLUMN = 1;
	private static final int BAR_SERIES_LABEL_COLUMN = 0;
	private static final int DEFAULT_ORIENTATION = 0;


	public IRCBaseChart createChart(IReportDataProvider dataSource,
			Map<String, Object> advRptSettingsMap,
			Map<String, Object> chartSettings,
			ChartAttributeInfo chartAttributeInfo)
			throws ReportValidationException, Exception {

		// Passing null makes the chart type come only from RPT_CHART_TYPE_KEY in chartSettings.
		return this.createChart(null, dataSource, advRptSettingsMap,
				chartSettings, chartAttributeInfo);
	}

	public IRCBaseChart createChart(ChartType chartType,
			IReportDataProvider dataSource,
			Map<String, Object> advRptSettingsMap,
			Map<String, Object> chartSettings,
			ChartAttributeInfo chartAttributeInfo)
			throws ReportValidationException, Exception {
		int chartTypeInt;
		if (LOG.isDebugEnabled()) {
			LOG.debug("Starting chart creation.................");
		}

		IRCBaseChart _chart = null;
		// get the chart type from chart attributes map
		if (chartSettings != null && (chartType != null || chartSettings.get("RPT_CHART_TYPE_KEY") != null)) {

			// An explicit chartType takes precedence over the stored setting, which must then
			// hold an Integer.
			chartTypeInt = chartType != null ? chartType.type()
					: (Integer) chartSettings.get("RPT_CHART_TYPE_KEY");

			if (LOG.isDebugEnabled()) {
				LOG.debug("Chart Type = " + chartTypeInt);
			}

			switch (chartTypeInt) {

			case 1: { // Swing XY Line Chart
				_chart = createXYLineChart(dataSource, advRptSettingsMap,
						chartSettings);
				break;
			}
			case 2: { // Time Series Line
				// Chart
				_chart = createTimeSeriesLineChart(dataSource,
						advRptSettingsMap, chartSettings, chartAttributeInfo,
						(String) chartSettings.get("RPT_CHART_SUBTITLE"));
				break;
			}
			case 3: { // Time Series Column
				// Chart
				_chart = createTimeSeriesColumnChart(dataSource,
						advRptSettingsMap, chartSettings, chartAttributeInfo);
				break;
			}
			case 4: { // Column Chart
				_chart = createColumnChart(dataSource, advRptSettingsMap,
						chartSettings, chartAttributeInfo);
				break;
			}
			case 8: { // Bar Chart
				_chart = createBarChart(dataSource, advRptSettingsMap,
						chartSettings, chartAttributeInfo);
				break;
			}
			case 16: { // Pie Chart
				_chart = createPieChart(dataSource, advRptSettingsMap,
						chartSettings, chartAttributeInfo);
				break;
			}
			// Unsupported types leave _chart null, which produces the generic exception below. The
			// warning is only logged when debug is enabled.
			default: {
				if (LOG.isDebugEnabled()) {
					LOG.warn("createChart() Non-supported Chart Type Value "
							+ chartTypeInt + " submitted.");
				}

			}
			}

		}
		// Any path that yields no chart, including missing settings or a pie chart with no
		// attributes map, ends in this exception.
		if (_chart == null) {
			throw new Exception("The Chart is invalid!");
		}

		return _chart;
	}

	/**
	 * Creates a Time Series Line Chart from the given data source.
	 * 
	 * @param dataSource report data provider
	 * @param advRptSettingsMap report advanced settings map
	 * @param chartSettings chart settings map
	 * @param chartAttributeInfo keys of the entity, date and value columns
	 * @return Chart created from the data source
	 * @exception ReportValidationException if the Data Source is invalid.
	 */
	public static IRCBaseChart createTimeSeriesLineChart(
			IReportDataProvider dataSource,
			Map<String, Object> advRptSettingsMap,
			Map<String, Object> chartSettings,
			ChartAttributeInfo chartAttributeInfo)
			throws ReportValidationException, Exception {
		return createTimeSeriesLineChart(dataSource, advRptSettingsMap,
				chartSettings, chartAttributeInfo, null);
	}

	public static IRCBaseChart createTimeSeriesLineChart(
			IReportDataProvider dataSource,
			Map<String, Object> advRptSettingsMap,
			Map<String, Object> chartSettings,
			ChartAttributeInfo chartAttributeInfo, String subtitle)
			throws ReportValidationException, Exception {
		LOG.debug("createTimeSeriesLineChart() entering");
		IRCTimeSeriesLineChart lineChart = null;
		List<String> subTitles = Lists.newArrayList();
		if (subtitle != null) {
			subTitles.add(subtitle);
		}

		String[] fields = dataSource.getAttributeInfoProvider()
				.getFieldBindNames();

		if (LOG.isDebugEnabled()) {
			for (int i = 0; i < fields.length; i++) {
				LOG.debug("getFieldBindNames = " + fields[i]);
			}
		}

		// Exactly three fields means entity, date and value columns. fields is dereferenced in the
		// debug loop above, so a null array fails there before this check.
		if (fields != null && fields.length == 3) {

			String _yLabel = dataSource
					.getAttributeInfoProvider().getAttributes()
					.get(chartAttributeInfo.getAttributeValueKey()).getName();
			String _xLabel = dataSource
					.getAttributeInfoProvider().getAttributes()
					.get(chartAttributeInfo.getDateColumnKey()).getName();
			int _timePeriod = 3;
			// check for time period override
			Integer time = (Integer) chartSettings
					.get("RPT_CHART_TIME_PERIOD_KEY");
			if (time != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Setting Time Period = " + time);
				}
				_timePeriod = time;
			}
			lineChart = new RCTimeSeriesLineChart(null, _xLabel, _yLabel,
					subTitles, true, false, false, 1,
					_timePeriod);
			if (advRptSettingsMap != null) {
				if (advRptSettingsMap
						.containsKey("RPT_ADV_SETTINGS_CHART_3D")) {
					lineChart
							.setShow3D((Boolean) advRptSettingsMap
									.get("RPT_ADV_SETTINGS_CHART_3D"));
				}
			}
			List<ChartEntity<ChartTimeLinePoint<Number>>> data = getSeries(
					dataSource, chartAttributeInfo, false);
			Iterator<ChartEntity<ChartTimeLinePoint<Number>>> iter = data
					.iterator();
			while (iter.hasNext()) {
				ChartEntity<ChartTimeLinePoint<Number>> entity = iter.next();
				lineChart.addLine(entity);
			}
			lineChart.setOverrideTimeFormat(false);
			lineChart.createChart();
		}

		else if (fields != null && fields.length > 3) {

			String _yLabel = dataSource
					.getAttributeInfoProvider().getAttributes()
					.get(chartAttributeInfo.getAttributeValueKey()).getName();
			String _xLabel = dataSource
					.getAttributeInfoProvider().getAttributes()
					.get(chartAttributeInfo.getDateColumnKey()).getName();
			int _timePeriod = 3;
			// check for time period override
			Integer time = (Integer) chartSettings
					.get("RPT_CHART_TIME_PERIOD_KEY");
			if (time != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Setting Time Period = " + time);
				}
				_timePeriod = time;
			}

			@SuppressWarnings("unchecked")
			List<String> trendAttrs = (List<String>) chartSettings.get(
					"RPT_CHART_ATTRIBUTES");

			// With one or no trending attributes the chart falls back to a single-axis chart using
			// the value key from chartAttributeInfo.
			if (trendAttrs != null && trendAttrs.size() > 1) {
				// At least two trending attributes are required to be defined
				lineChart = new RCTimeSeriesLineChart(null, _xLabel, null,
						subTitles, false, false, false, 1,
						_timePeriod);

				lineChart.setOverrideTimeFormat(false);
				List<ChartEntity<ChartTimeLinePoint<Number>>> data = null;
				lineChart.createChart();
				List<String> targets = Lists.newArrayList();
				int axisIndex = 0;
				Map<String, Integer> axes = Maps.newHashMap();// unit->AxisIndex
				Map<String, Integer> datasets = Maps.newHashMap();// unit->DatasetIndex

				// Categorize the dataset by unit type
				Map<String, List<String>> axisAttributes = Maps.newHashMap();
				// Captures the text inside the first pair of parentheses in a display name, e.g.
				// "Load (ms)" gives "ms". Attributes sharing a unit share one Y axis.
				Pattern regex = Pattern.compile("\\(([^)]+)\\)");
				for (int i = 0; i < trendAttrs.size(); i++) {
					String trendAttr = trendAttrs.get(i);
					// data is never assigned inside this loop, so this reset does not run; the
					// sources are reset before each getSeries call further down.
					if (data != null) {
						dataSource.resetDataSource();
					}

					String units = "empty";
					String displayName = dataSource.getAttributeInfoProvider()
							.getAttributes().get(trendAttr).getName();

					Matcher matcher = regex.matcher(displayName);
					if (matcher.find()) {
						units = matcher.group(1);
					}

					Integer index = axes.get(units);
					if (index != null) {
						axisIndex = index;
					} else {
						// Axis indexes are assigned 0, 1, 2... in the order units first appear,
						// and each new unit gets its own dataset mapped to that axis.
						axisIndex = axes.size();
						// Attributes without a unit share the "empty" key but get a blank axis
						// name.
						String axisName = units.equals("empty") ? " " : units;

						lineChart.addAxis(axisName, true);
						axes.put(units, axisIndex);
						datasets.put(units, lineChart.addDataset(axisIndex));
					}

					List<String> attrs = axisAttributes.get(units);
					if (attrs == null) {
						attrs = Lists.newArrayList();
						axisAttributes.put(units, attrs);
					}

					attrs.add(trendAttr);
				}

				// Populate the categorized dataset to corresponding axis
				for (String units : axes.keySet()) {
					axisIndex = axes.get(units);
					int datasetIndex = datasets.get(units);
					List<String> attrs = axisAttributes.get(units);
					List<String> displayNames = Lists.newArrayList();
					// max starts at 0, so the axis range always includes 0 and is only set when
					// some value is positive; all-negative or empty series keep the default range.
					double max = 0.0;// Y Axis maximum value

					for (String trendAttr : attrs) {
						// This overwrites the caller's value key; after the loop it holds the last
						// attribute processed.
						chartAttributeInfo.setAttributeValueKey(trendAttr);
						String displayName = dataSource
								.getAttributeInfoProvider().getAttributes()
								.get(trendAttr).getName();
						dataSource.resetDataSource();
						data = getSeries(dataSource, chartAttributeInfo, true);
						Iterator<ChartEntity<ChartTimeLinePoint<Number>>> yAxisIter = data
								.iterator();
						while (yAxisIter.hasNext()) {
							ChartEntity<ChartTimeLinePoint<Number>> _entity = yAxisIter
									.next();
							List<ChartTimeLinePoint<Number>> points = _entity
									.getPoints();

							boolean hasValue = false;
							for (ChartTimeLinePoint<Number> point : points) {
								if (point != null && point.getYValue() != null) {
									max = Math.max(max,
											point.getYValue().doubleValue());
									hasValue = true;
								}
							}
							// only series with at least one value are added
							if (hasValue) {
								lineChart.addLine(_entity, datasetIndex);
								// one legend name per series of the axis
								displayNames.add(data.size() > 1 ? _entity.getName()
										+ " - " + displayName : displayName);
								if (!targets.contains(_entity.getName())) {
									targets.add(_entity.getName());
								}
							}

						}
					}

					((RCTimeSeriesLineChart) lineChart).addLegendByDataSets(
							displayNames, datasetIndex, false);
					if (max > 0) {
						((RCTimeSeriesLineChart) lineChart).setYAxisRange(
								axisIndex, 0.0, max);
					}
				}
			} else {
				lineChart = new RCTimeSeriesLineChart(null, _xLabel, _yLabel,
						subTitles, true, false, false, 1,
						_timePeriod);
				lineChart.setOverrideTimeFormat(false);

				List<ChartEntity<ChartTimeLinePoint<Number>>> data = getSeries(
						dataSource, chartAttributeInfo, true);
				Iterator<ChartEntity<ChartTimeLinePoint<Number>>> iter = data
						.iterator();
				while (iter.hasNext()) {
					ChartEntity<ChartTimeLinePoint<Number>> _entity = iter
							.next();
					lineChart.addLine(_entity);
				}
				lineChart.createChart();
			}
		} else {
			List<String> errors = new ArrayList<String>();
			errors.add("Attribute list must have at list 3 attributes.");
			if (LOG.isDebugEnabled()) {
				LOG.debug("The Datasource is invalid!");
			}
			throw new ReportValidationException("", errors);

		}

		return lineChart;
	}

	/**
	 * Creates a Time Series Column Chart.
	 * 
	 * @param dataSource report data provider
	 * @param advRptSettingsMap report advanced settings map
	 * @param chartSettings chart settings map
	 * @param chartAttributeInfo keys of the entity, date and value columns
	 * @return Chart created from the data source
	 * @exception ReportValidationException if the Data Source is invalid.
	 */
	public static IRCBaseChart createTimeSeriesColumnChart(
			IReportDataProvider dataSource,
			Map<String, Object> advRptSettingsMap,
			Map<String, Object> chartSettings,
			ChartAttributeInfo chartAttributeInfo)
			throws ReportValidationException, Exception {

		LOG.debug("createTimeSeriesColumnChart() entering");
		IRCTimeSeriesColumnChart _chart = null;

		String[] fields = dataSource.getAttributeInfoProvider()
				.getFieldBindNames();

		if (LOG.isDebugEnabled()) {
			for (int i = 0; i < fields.length; i++) {
				LOG.debug("getFieldBindNames = " + fields[i]);
			}
		}
		// Any non-empty field list is accepted here; missing label keys leave the axis labels
		// empty instead of failing.
		if (fields != null && fields.length >= 1) {

			String _yLabel = "";
			if (chartAttributeInfo.getAttributeValueKey() != null) {
				if (dataSource.getAttributeInfoProvider().getAttributes()
						.get(chartAttributeInfo.getAttributeValueKey()) != null) {
					_yLabel = dataSource
							.getAttributeInfoProvider().getAttributes()
							.get(chartAttributeInfo.getAttributeValueKey())
							.getName();
				}
			}
			String _xLabel = "";
			if (chartAttributeInfo.getDateColumnKey() != null) {
				if (dataSource.getAttributeInfoProvider().getAttributes()
						.get(chartAttributeInfo.getDateColumnKey()) != null) {
					_xLabel = dataSource
							.getAttributeInfoProvider().getAttributes()
							.get(chartAttributeInfo.getDateColumnKey())
							.getName();
				}
			}

			// 3 is the default period, replaced when chartSettings holds
			// RPT_CHART_TIME_PERIOD_KEY.
			int _timePeriod = 3;
			// check for time period override
			Integer time = (Integer) chartSettings
					.get("RPT_CHART_TIME_PERIOD_KEY");
			if (time != null) {
				LOG.debug("Setting Time Period = " + time);
				_timePeriod = time;
			}

			_chart = new RCTimeSeriesColumnChart(null, _xLabel, _yLabel, null,
					true, false, false, 1, _timePeriod);
			if (advRptSettingsMap != null) {
				if (advRptSettingsMap
						.containsKey("RPT_ADV_SETTINGS_CHART_3D")) {
					_chart.setShow3D((Boolean) advRptSettingsMap
							.get("RPT_ADV_SETTINGS_CHART_3D"));
				}
			}

			List<ChartEntity<ChartTimeLinePoint<Number>>> data = getSeries(
					dataSource, chartAttributeInfo, true);
			Iterator<ChartEntity<ChartTimeLinePoint<Number>>> _iter = data
					.iterator();
			while (_iter.hasNext()) {
				ChartEntity<ChartTimeLinePoint<Number>> _entity = _iter.next();
				_chart.addColumn(_entity);
			}
			_chart.setOverrideTimeFormat(false);
			_chart.createChart();
		} else {
			List<String> errors = new ArrayList<String>();
			errors.add("Attribute list must have at list 3 attributes.");
			if (LOG.isDebugEnabled()) {
				LOG.debug("The Datasource is invalid!");
			}
			throw new ReportValidationException("", errors);

		}

		return _chart;

	}

	/**
	 * Creates a Column Chart from the given data source.
	 * 
	 * @param dataSource report data provider
	 * @param advRptSettingsMap report advanced settings map
	 * @param chartSettings chart settings map
	 * @param chartAttributeInfo key of the entity label column
	 * @return Chart created from the data source
	 */
	public static IRCBaseChart createColumnChart(
			IReportDataProvider dataSource,
			Map<String, Object> advRptSettingsMap,
			Map<String, Object> chartSettings,
			ChartAttributeInfo chartAttributeInfo) throws Exception {

		IRCColumnChart chart = null;
		LOG.debug("createColumnChart() entering");
		// Setup Chart labels
		String _yLabel = "";
		String _xLabel = "";

		chart = new RCColumnChart(null, // no title
				_xLabel, _yLabel, null, true, false, false, DEFAULT_ORIENTATION);

		if (advRptSettingsMap != null) {
			if (advRptSettingsMap
					.containsKey("RPT_ADV_SETTINGS_CHART_3D")) {
				chart.setShow3D((Boolean) advRptSettingsMap
						.get("RPT_ADV_SETTINGS_CHART_3D"));
			}
		}

		// Add the data

		String[] fieldNames = dataSource.getAttributeInfoProvider()
				.getFieldBindNames(); // InvAttributeNames;

		if (LOG.isDebugEnabled()) {
			for (int i = 0; i < fieldNames.length; i++) {
				LOG.debug("getFieldBindNames = " + fieldNames[i]);
			}
		}

		String[] labelNames = convertFieldNamesToLabels(fieldNames,
				dataSource.getAttributeInfoProvider().getAttributes());
		/*
		 * now create a series for each column (except the column that contains
		 * the labels), with each row in the column representing the value (bar)
		 * for this series column in the row that contains the root Entity Name
		 */

		// the target id column labels each row and is skipped when adding
		// columns
		int lblIndex = dataSource.getAttributeInfoProvider()
				.getAttributeRecordIndex(chartAttributeInfo.getTargetIdColumnKey());
		// iterate over the records
		Object[] record = null;
		String entity = null;
		String name = null;
		Object entityFromRecord;
		int value = 0;

		while ((record = ((BeanEntityReportDataProvider) dataSource)
				.getNextTrendRecord()) != null) {
			entityFromRecord = record[lblIndex];
			if (entityFromRecord instanceof String) {
				entity = (String) entityFromRecord;
			} else {
				// A null label value throws NullPointerException here, which is outside the
				// per-column catch and ends chart creation.
				entity = entityFromRecord.toString();
			}
			for (int i = 0; i < fieldNames.length; i++) {
				if (i != lblIndex) {
					try {
						name = labelNames[i]; // the attribute Name for the
						// Column Header titles
						if (record[i] == null) {
							if (LOG.isDebugEnabled()) {
								LOG.debug("adding blank Column = "
										+ fieldNames[i] + " for entity = "
										+ entity
										+ ", no value found for attirbute "
										+ name);
							}
							// Null values are plotted as 0, so the entity keeps a column for every
							// attribute.
							chart.addColumn(name, entity, 0);

						} else {
							try {

								// Numbers are truncated to int; non-numeric values throw
								// ClassCastException and are silently skipped.
								value = ((Number) record[i]).intValue();
								if (LOG.isDebugEnabled()) {
									LOG.debug("adding Column = "
											+ fieldNames[i] + " value = "
											+ record[i] + " for entity = "
											+ entity);
								}
								chart.addColumn(name, entity, value);
							} catch (ClassCastException e) {
								// no column should be added for non-numeric
								// values
								// as this is typically wrong for column charts
							}
						}
					} catch (NullPointerException _e) {
						LOG.error("Exception occured while adding coluns: "
								+ name + "/" + value + "/" + entity, _e);
					}
				}
			}
		}

		chart.createChart();

		return chart;
	}

	/**
	 * Creates a Bar Chart from the given data source.
	 * 
	 * @param dataSource report data provider
	 * @param advRptSettingsMap report advanced settings map
	 * @param chartSettings chart settings map
	 * @param chartAttributeInfo key of the entity label column
	 * @return Chart created from the data source
	 */
	public static IRCBaseChart createBarChart(IReportDataProvider dataSource,
			Map<String, Object> advRptSettingsMap,
			Map<String, Object> chartSettings,
			ChartAttributeInfo chartAttributeInfo) throws Exception {

		IRCBarChart chart = null;
		LOG.debug("createBarChart() entering");
		// Setup Chart labels
		String _yLabel = "";
		String _xLabel = "";

		chart = new RCBarChart(null, // no title
				_xLabel, _yLabel, null, true, false, false, DEFAULT_ORIENTATION);

		if (advRptSettingsMap != null) {
			if (advRptSettingsMap
					.containsKey("RPT_ADV_SETTINGS_CHART_3D")) {
				chart.setShow3D((Boolean) advRptSettingsMap
						.get("RPT_ADV_SETTINGS_CHART_3D"));
			}
		}

		// Add the data
		String[] fieldNames = dataSource.getAttributeInfoProvider()
				.getFieldBindNames(); // InvAttributeNames;
		String[] labelNames = convertFieldNamesToLabels(fieldNames,
				dataSource.getAttributeInfoProvider().getAttributes());
		/*
		 * now create a series for each column (except the column that contains
		 * the labels), with each row in the column representing the value (bar)
		 * for this series column in the row that contains the root Entity Name
		 */
		int lblIndex;
		// the target id column labels each row and is skipped when adding
		// bars
		lblIndex = dataSource.getAttributeInfoProvider()
				.getAttributeRecordIndex(chartAttributeInfo.getTargetIdColumnKey());
		// iterate over the records
		Object[] record = null;
		String entity = null;
		String name = null;
		Object entityFromRecord;
		if (LOG.isDebugEnabled()) {
			for (int i = 0; i < fieldNames.length; i++) {
				LOG.debug("getFieldBindNames = " + fieldNames[i]);
			}
		}

		int _value = 0;
		while ((record = ((BeanEntityReportDataProvider) dataSource)
				.getNextTrendRecord()) != null) {
			entityFromRecord = record[lblIndex];
			if (entityFromRecord instanceof String) {
				entity = (String) entityFromRecord;
			} else {
				// A null label value throws NullPointerException and aborts the bar chart.
				entity = entityFromRecord.toString();
			}
			for (int i = 0; i < fieldNames.length; i++) {
				if (i != lblIndex) {
					name = labelNames[i]; // the attribute Name for the Column
					// Header titles
					if (record[i] == null) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("adding blank Column = " + fieldNames[i]
									+ " for entity = " + entity
									+ ", no value found for attirbute " + name);
						}
						// As in column charts, nulls become 0, doubles are truncated, and
						// non-numeric values are skipped.
						chart.addBar(name, entity, 0);

					} else {

						try {
							_value = ((Number) record[i]).intValue();
							if (LOG.isDebugEnabled()) {
								LOG.debug("adding Column = " + fieldNames[i]
										+ " value = " + record[i]
										+ " for entity = " + entity);
							}
							chart.addBar(name, entity, _value);
						} catch (ClassCastException e) {
							// no column should be added for non-numeric values
							// as this is typically wrong for column charts
						}
					}
				}
			}
		}

		chart.createChart();

		return chart;

	}

	/*
	 * Returns a pie chart for the attributes of the data source. With a single
	 * attribute, one slice is created per distinct value, labelled with its
	 * percentage of all records. With two attributes, a numeric value column
	 * is summed per label, otherwise the values in column 1 are counted. Any
	 * other number of attributes gives a chart without slices.
	 */
	public static IRCBaseChart createPieChart(IReportDataProvider dataSource,
			Map<String, Object> advRptSettingsMap,
			Map<String, Object> chartSettings,
			ChartAttributeInfo chartAttrInfo) throws Exception {

		IRCPieChart chart = null;
		LOG.debug("createPieChart() entering");
		String name = null;
		Map<String, AttributeInfo> columnToAttribMap = dataSource
				.getAttributeInfoProvider().getAttributes();

		if (columnToAttribMap != null) {
			int otherValue = 0;
			Map sliceMap = null;
			// if there is a single attribute, we'll create a pie segment for
			// each possible
			// value of that attribute which for non-numerics will be the unique
			// values in the column.
			// For numeric results there are likely to be a large number of
			// segments.
			if (columnToAttribMap.size() == 1) {
				AttributeInfo _attr = columnToAttribMap.get(chartAttrInfo
						.getAttributeValueKey());
				sliceMap = getSlicesCounted(dataSource, _attr);
			} else if (columnToAttribMap.size() == 2) {
				// Pie Chart Case 2 - the target id column gives the slice
				// titles and the attribute value column the slice values
				name = columnToAttribMap.get(
						chartAttrInfo.getAttributeValueKey()).getName();
				int _dataType = columnToAttribMap.get(
						chartAttrInfo.getAttributeValueKey()).getType();
				if (LOG.isDebugEnabled()) {
					LOG.debug("createPieChart() _dataType for value column = "
							+ _dataType);
				}
				// These type codes are treated as numeric and summed per label; all other types
				// fall back to counting column 1 values.
				if (_dataType == 2
						|| _dataType == 8
						|| _dataType == 9
						|| _dataType == 10
						|| _dataType == 18) {
					int labelCol = dataSource.getAttributeInfoProvider()
							.getAttributeRecordIndex(
									chartAttrInfo.getTargetIdColumnKey());
					int valueCol = dataSource.getAttributeInfoProvider()
							.getAttributeRecordIndex(
									chartAttrInfo.getAttributeValueKey());
					sliceMap = getNumericSlices(dataSource, labelCol, valueCol);
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug("createPieChart() dataType was not numeric, creating slices.");
					}
					// not one of our numeric types
					sliceMap = getNonNumericSlices(dataSource);
				}
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("createPieChart() pColumnToAttribMap is the wrong size: "
							+ columnToAttribMap.size());
				}

			}
			// Create the chart, initialize some variables
			chart = new RCPieChart(name, null,
					false,
					false, false, "Other", otherValue);
			if (advRptSettingsMap != null) {
				if (advRptSettingsMap
						.containsKey("RPT_ADV_SETTINGS_CHART_3D")) {
					chart.setShow3D((Boolean) advRptSettingsMap
							.get("RPT_ADV_SETTINGS_CHART_3D"));
				}
			}
			// With no slice map the chart is returned without createChart being called.
			if (sliceMap != null) {
				Iterator _iter = sliceMap.keySet().iterator();
				Object _slice;
				while (_iter.hasNext()) {
					_slice = _iter.next();
					if (_slice != null) {
						String _sliceName;
						if (_slice instanceof String) {
							_sliceName = (String) _slice;
						} else {
							_sliceName = _slice.toString();
						}
						if (LOG.isDebugEnabled()) {
							LOG.debug("createPieChart() adding slice "
									+ _sliceName);
						}
						// Every value in the slice maps is an Integer, so this cast holds for all
						// three producers.
						chart.addPieSlice(_sliceName,
								(Integer) sliceMap.get(_slice));
					} else {
						if (LOG.isDebugEnabled()) {
							LOG.warn("createPieChart() attempted to add a NULL slice; ignoring. for sliceMap: \n"
									+ sliceMap);
						}
					}
				}
				chart.createChart();
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("createPieChart() No slices to add");
				}
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("createPieChart() pColumnToAttribMap was NULL.");
			}
		}
		return chart;
	}

	public static IRCBaseChart createXYLineChart(IReportDataProvider dataSource,
			Map<String, Object> advRptSettingsMap,
			Map<String, Object> chartSettings) throws Exception {

		LOG.debug("createXYLineChart() entering");
		// This chart has fixed placeholder labels and no data from the source.
		RCXYLineChart xyLineChart = new RCXYLineChart(null, // TITLE
				"X Axis Label", // X_LABEL
				"Y Axis Label", // Y_LABEL
				null, // List of Subtitles
				true,
				true,
				false,
				1 // ORIENTATION
		);

		xyLineChart.setShowLegend(true);
		xyLineChart.setShowTooltips(true);
		xyLineChart.setShowURLs(true);

		xyLineChart.setShow3D(true);
		xyLineChart.createChart();
		LOG.debug("XY Line Chart Created........");
		return xyLineChart;

	}

	/**
	 * Extracts one series per entity from the given data source, with the
	 * points of each series sorted by date. Records that cannot be processed
	 * are skipped; non-numeric values leave the point without a Y value.
	 * 
	 * @param dataSource report data provider
	 * @param trendableInfo keys of the entity, date and value columns
	 * @param byOid not used
	 * @return the Trend Category series for the Charts
	 */
	private static List<ChartEntity<ChartTimeLinePoint<Number>>> getSeries(
			IReportDataProvider dataSource, ChartAttributeInfo trendableInfo,
			boolean byOid) {

		List<ChartEntity<ChartTimeLinePoint<Number>>> data = new ArrayList<ChartEntity<ChartTimeLinePoint<Number>>>();
		ChartEntity<ChartTimeLinePoint<Number>> _series = null;
		String _entity = null;

		Map<String, ChartEntity<ChartTimeLinePoint<Number>>> chartEntityMap = Maps
				.newHashMap();
		Object[] _record = null;

		String[] _fields = dataSource.getAttributeInfoProvider()
				.getFieldBindNames();
		if (LOG.isDebugEnabled()) {
			for (int i = 0; i < _fields.length; i++) {
				LOG.debug("_fields[" + i + "] = " + _fields[i]);
			}
		}

		int entityColumn = 0;
		int dateColumn = dataSource.getAttributeInfoProvider()
				.getAttributeRecordIndex(trendableInfo.getDateColumnKey());
		int attributeColumn = dataSource.getAttributeInfoProvider()
				.getAttributeRecordIndex(trendableInfo.getAttributeValueKey());
		entityColumn = dataSource.getAttributeInfoProvider()
				.getAttributeRecordIndex(trendableInfo.getTargetIdColumnKey());

		// An exception on a record, such as a failed Date cast or an index outside the record, is
		// logged and the loop moves to the next record. A failing fetch is thrown to the caller;
		// the loop ends when getNextTrendRecord returns null.
		while (true) {
			_record = ((BeanEntityReportDataProvider) dataSource)
					.getNextTrendRecord();
			try {
				if (_record != null) {
					Object entityFromRecord = _record[entityColumn];
					if (entityFromRecord instanceof String) {
						_entity = (String) entityFromRecord;
					} else {
						_entity = entityFromRecord.toString();
					}
					if (LOG.isDebugEnabled()) {
						LOG.debug("getSeries() _record entity = " + _entity);
					}
				}
				// Series are kept in first-seen order in data while the map gives lookup by entity
				// name, so the returned list follows the order in which entities first appear in
				// the records.
				if (chartEntityMap.containsKey(_entity)) {
					_series = chartEntityMap.get(_entity);
				} else {
					_series = new ChartEntity<ChartTimeLinePoint<Number>>();
					_series.setName(_entity);
					chartEntityMap.put(_entity, _series);
					data.add(_series);
				}

				// A null record still reaches the lookup above with the previous entity, so the
				// last series is fetched again and nothing is added; the loop only ends here. If
				// the very first record is null, _entity is null and an empty series named null is
				// added to the result.
				if (_record == null) {
					break;
				}
				ChartTimeLinePoint<Number> _point = new ChartTimeLinePoint<Number>();
				_point.setXValue((Date) _record[dateColumn]);
				if (_record[attributeColumn] != null) {
					// non-numeric values leave the point without a Y value
					if (_record[attributeColumn] instanceof Number) {
						_point.setYValue((Number) _record[attributeColumn]);
					} else {
						if (LOG.isDebugEnabled()) {
							LOG.debug("getSeries() Should be a number, but was: "+ _record[attributeColumn]
											.getClass().getName());
						}
					}
				}
				_series.getPoints().add(_point);
			} catch (Exception _e) {
				// skip the record and continue with the next one
				LOG.warn("getSeries() skipped a record: " + _e);
			}
		}

		Iterator<ChartEntity<ChartTimeLinePoint<Number>>> _iter = chartEntityMap
				.values().iterator();
		while (_iter.hasNext()) {
			_series = _iter.next();
			List<ChartTimeLinePoint<Number>> points = _series.getPoints();
			// Sorting the map values also sorts the lists held by data, because both refer to the
			// same ChartEntity objects.
			Collections.sort(points, new ChartPointComparator());
			if (LOG.isDebugEnabled()) {
				LOG.debug("Points for series " + _series.getName());
				for (ChartTimeLinePoint<Number> point : points) {
					LOG.debug("time = " + point.getXValue() + " value = "
							+ point.getYValue());
				}
			}
		}
		return data;
	}

	/**
	 * Orders points by their X date. Non-null points sort before null points, so nulls collect at
	 * the end; a point with a null date still throws in compareTo.
	 */
	private static class ChartPointComparator implements
			Comparator<ChartTimeLinePoint<Number>> {
		ChartPointComparator() {

		}

		@Override
		public int compare(ChartTimeLinePoint<Number> point1,
				ChartTimeLinePoint<Number> point2) {
			if (point1 != null && point2 != null) {
				return point1.getXValue().compareTo(point2.getXValue());
			} else if (point1 != null) {
				return -1;
			} else if (point2 != null) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	private static Map<Object, Integer> getNonNumericSlices(
			IReportDataProvider dataSource) {
		Map<Object, Integer> data = new HashMap<Object, Integer>();

		Integer count = null;
		Object entity = null;
		Object[] record = null;
		boolean _isSpecialIconProcessing = false;

		while ((record = ((BeanEntityReportDataProvider) dataSource)
				.getNextTrendRecord()) != null) {
			// Column 1 is used regardless of the chart attribute keys, so the value column must be
			// at record index 1.
			entity = record[PIE_VALUE_COLUMN]; // assume the column that contains the resource
			// oid is always '1' !!!

			// handle invalid or null OIDs, will create the 'Other' slice.
			if (entity == null) {
				// Null values are counted under "Other", matching the name given to RCPieChart for
				// the remainder slice.
				count = data.get("Other");
				if (count == null) {
					LOG.debug("getNonNumericSlices() adding key for entity Other");
					data.put("Other", new Integer(1));
				} else {
					data.put("Other", new Integer(count.intValue() + 1));
				}
			} else {
				// Once an RCImageRenderer value is seen, the counts gathered so far are discarded
				// and the whole source is re-read below with getNextRecord instead of
				// getNextTrendRecord.
				if (entity instanceof RCImageRenderer) {
					_isSpecialIconProcessing = true;
					break;
				}
				count = data.get(entity);
				if (count == null) {
					LOG.debug("getNonNumericSlices() adding key for entity "
							+ entity);
					data.put(entity, new Integer(1));
				} else {
					LOG.debug("getNonNumericSlices() updating key for entity "
							+ entity);
					data.put(entity, new Integer(count.intValue() + 1));
				}
			}
		}
		if (_isSpecialIconProcessing) {
			// then reset the data source and process again as required
			data = new HashMap<Object, Integer>();
			dataSource.resetDataSource();
			while ((record = dataSource.getNextRecord()) != null) {
				entity = record[PIE_VALUE_COLUMN];
				if (entity == null) {
					count = data.get("Other");
					if (count == null) {
						LOG.debug("getNonNumericSlices() adding key for entity Other");
						data.put("Other", new Integer(1));
					} else {
						data.put("Other", new Integer(count.intValue() + 1));
					}
				} else {
					if (entity instanceof String) {
						String _iconText = null;
						// _iconText is always null at this point, so every String value in the
						// second pass is counted under "Other".
						if (_iconText == null) {
							_iconText = "Other";
						}
						count = data.get(_iconText);
						if (count == null) {
							LOG.debug("getNonNumericSlices() adding key for entity "
									+ _iconText);
							data.put(_iconText, new Integer(1));
						} else {
							LOG.debug("getNonNumericSlices() updating key for entity "
									+ _iconText);
							data.put(_iconText,
									new Integer(count.intValue() + 1));
						}
					} else {
						count = data.get(entity);
						if (count == null) {
							LOG.debug("getNonNumericSlices() adding key for entity "
									+ entity);
							data.put(entity, new Integer(1));
						} else {
							LOG.debug("getNonNumericSlices() updating key for entity "
									+ entity);
							data.put(entity, new Integer(count.intValue() + 1));
						}
					}
				}
			}
		}
		return data;
	}

	private static Map<String, Integer> getNumericSlices(
			IReportDataProvider dataSource, int labelColumn, int numericColumn) {
		Map<String, Integer> data = new HashMap<String, Integer>();
		Map<String, Double> totals = new HashMap<String, Double>();
		double count = 0;
		String entity = null;
		String entityHold = null;
		Object[] record = null;
		while (true) {
			record = ((BeanEntityReportDataProvider) dataSource)
					.getNextTrendRecord();
			if (record != null) {
				Object entityFromRecord = record[labelColumn];
				if (entityFromRecord instanceof String) {
					entity = (String) entityFromRecord;
				} else {
					entity = entityFromRecord.toString();
				}
				if (entityHold == null) {
					entityHold = entity;
				}
			}
			// A slice is closed either at end of data or when the label changes; a label that
			// reappears later adds to its earlier total.
			if (record == null || // end of data, complete last slice,
					// with entityHold being last entity
					(entity != null && !entity.equals(entityHold))) {
				// did the entity change, if so the _entityHold is the value of
				// the slice so far
				// which is in _count
				// add a data map entry for the current entityName and the total
				// accrued
				// and then reset the count value.
				LOG.debug("getNumericSlices() adding Slice for entity "
						+ entity + " value = " + count);
				// entityHold stays null when there are no records at all, so an empty source
				// yields a single null key with value 0; createPieChart skips null keys.
				totals.put(entityHold, count + (totals.containsKey(entityHold) ? totals.get(entityHold) : 0));
				data.put(entityHold, new Integer(totals.get(entityHold).intValue()));
				if (record != null) {
					entityHold = entity;
					count = 0;
				}
			}
			if (record == null) {
				break;
			}
			if (record[numericColumn] != null) {
				// Values are summed before the slice is made an int. A non-numeric value throws
				// ClassCastException out of this method.
				count += ((Number) record[numericColumn]).doubleValue();
			} else {
				LOG.debug("getNumericSlices() _record[pNumericColumn] was null for pNumericColumn: "
						+ numericColumn);
			}
		}
		return data;
	}

	private static Map getSlicesCounted(IReportDataProvider dataSource,
			AttributeInfo attribute) {
		Map<Object, Integer> _valueMap = new HashMap<Object, Integer>();
		int recordCount = 0;
		Object[] record;

		while ((record = ((BeanEntityReportDataProvider) dataSource)
				.getNextTrendRecord()) != null) {
			recordCount++;
			Object value = record[0];
			if (_valueMap.containsKey(value)) {
				Integer valueCount = _valueMap.get(value);
				valueCount = valueCount + 1;
				_valueMap.put(value, valueCount);
			} else {
				_valueMap.put(value, new Integer(1));
			}
		}

		Map<String, Integer> _data = new HashMap<String, Integer>();

		try {
			Object value;
			Integer valueCount;
			Map.Entry<Object, Integer> _entry;

			// Throws NullPointerException when attribute is null, which the catch turns into an
			// empty map after logging.
			String _entity = attribute.getName();
			Iterator _valueIter = _valueMap.entrySet().iterator();

			DecimalFormat df = new DecimalFormat("0.##");
			while (_valueIter.hasNext()) {
				_entry = (Map.Entry<Object, Integer>) _valueIter.next();
				value = _entry.getKey();
				valueCount = _entry.getValue();
				// share of all records in percent
				String _percentage = df
						.format(valueCount.floatValue() / recordCount * 100);
				// The label combines percentage, attribute name and value, so two values only
				// share a slice if all three parts match; the slice value stays the raw count, not
				// the percentage.
				_data.put(_percentage + "%\n" + _entity + " = " + value,
						valueCount);

			}
		} catch (Exception _e) {
			LOG.error("Unable to create Data Map: " + _e.getMessage(), _e);
		}
		return _data;
	}

	private static String[] convertFieldNamesToLabels(String[] fieldNames,
			Map<String, AttributeInfo> columnToAttribMap) {
		// Field names with no matching attribute stay null in the result; only null field names
		// become empty strings.
		String[] retStrArray = new String[fieldNames.length];
		String fieldName = null;
		AttributeInfo attrib = null;
		Iterator<AttributeInfo> attribIter = null;

		for (int i = 0; i < fieldNames.length; i++) {
			fieldName = fieldNames[i];
			if (fieldName != null) {
				attribIter = columnToAttribMap.values().iterator();
				while (attribIter.hasNext()) {
					attrib = attribIter.next();
					if (fieldName.equals(attrib.getAttrName())) {
						retStrArray[i] = attrib.getName();

						if (LOG.isDebugEnabled()) {
							LOG.debug("Setting Field[" + i + "] to "
									+ attrib.getName() + " for InvAttribute= "
									+ attrib.getAttrName());
						}
						break;
					}
				}
			} else {
				retStrArray[i] = "";
				if (LOG.isDebugEnabled()) {
					LOG.debug("Setting Field[" + i
							+ "] to an empty string.");
				}
			}
		}
		return retStrArray;
	}

}
