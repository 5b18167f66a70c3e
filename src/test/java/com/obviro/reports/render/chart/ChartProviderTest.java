/*
 * Feeds ChartProvider.createChart a BeanEntityReportDataProvider and a settings map whose
 * chart-type key picks the chart, then reads back the JFreeChart it builds. Each chart is also
 * exported as a PNG through BaseChart. The tests check time lines per target, one range axis per
 * unit, hourly columns, columns or bars per numeric attribute, three ways of slicing a pie, and
 * the placeholder XY line. They also check that an unknown or missing type is refused.
 */
package com.obviro.reports.render.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obviro.reports.api.chart.IRCBaseChart;
import com.obviro.reports.api.chart.model.ChartAttributeInfo;
import com.obviro.reports.api.exceptions.ReportValidationException;
import com.obviro.reports.api.model.SortType;
import com.obviro.reports.render.ReportTestSupport;
import com.obviro.reports.render.datasource.BeanEntityReportDataProvider;
import com.obviro.transport.attributes.DataType;
import com.obviro.transport.beans.AttributeInfo;
import com.obviro.transport.beans.BeanEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.Test;

/**
 * ChartProvider.createChart for each chart type, read back from the JFreeChart it builds.
 */
public class ChartProviderTest extends ReportTestSupport {

	/**
	 * Settings are given as key and value in turn; a later duplicate key replaces the earlier one.
	 */
	private static Map<String, Object> settings(Object... pKeyValues) {
		Map<String, Object> _settings = new HashMap<String, Object>();
		for (int i = 0; i < pKeyValues.length; i += 2) {
			_settings.put((String) pKeyValues[i], pKeyValues[i + 1]);
		}
		return _settings;
	}

	/**
	 * Makes the chart as a caller does, and writes it as a PNG under the file name of its type
	 * and number of columns.
	 */
	private static JFreeChart chart(List<BeanEntity> pRows, Map<String, AttributeInfo> pColumns, Map<String, Object> pSettings,
			ChartAttributeInfo pInfo) throws Exception {
		// The provider sorts on a "Target" column; when pColumns has none, the rows keep their
		// given order. The PNG name is the type key plus the column count, so charts sharing both
		// overwrite one file.
		IRCBaseChart _chart = new ChartProvider().createChart(
				new BeanEntityReportDataProvider(pRows, pColumns, sortOn("Target", SortType.ASCENDING)), null, pSettings, pInfo);
		((BaseChart) _chart).exportToPNG(file("charts/" + pSettings.get("RPT_CHART_TYPE_KEY") + "-" + pColumns.size() + ".png").getPath());
		return (JFreeChart) _chart.getChart();
	}

	/**
	 * Two targets, three days each, hours apart, given out of time order.
	 */
	private static List<BeanEntity> trend() {
		// The days go from 2 down to 0, so the rows arrive latest first. Each row is 2 hours into
		// its day, with load 10 × day + 1 (21, 11, 1) and memory 1000 + day.
		List<BeanEntity> _rows = new ArrayList<BeanEntity>();
		for (int i = 2; i >= 0; i--) {
			for (String _target : new String[] { "a", "b" }) {
				_rows.add(row("target", _target, "time", new Date(DAY0 + i * 24 * HOUR + 2 * HOUR), "load", 10 * i + 1,
						"memory", 1000 + i));
			}
		}
		return _rows;
	}

	/**
	 * Flattens a series into alternating time period and value.
	 */
	private static List<Object> points(TimeSeries pSeries) {
		List<Object> _points = new ArrayList<Object>();
		for (int i = 0; i < pSeries.getItemCount(); i++) {
			_points.add(pSeries.getTimePeriod(i));
			_points.add(pSeries.getValue(i));
		}
		return _points;
	}

	@Test(timeout = 60000)
	public void drawsOneTimeLinePerTargetInDays() throws Exception {
		JFreeChart _chart = chart(trend(),
				columns("Target", "target", DataType.STRING, "Time", "time", DataType.DATE, "Load (ms)", "load", DataType.INTEGER),
				settings("RPT_CHART_TYPE_KEY", 2, "RPT_CHART_TIME_PERIOD_KEY", 4),
				new ChartAttributeInfo("Target", "Time", "Load (ms)"));

		XYPlot _plot = _chart.getXYPlot();
		TimeSeriesCollection _lines = (TimeSeriesCollection) _plot.getDataset();
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(_lines.getSeriesKey(0), _lines.getSeriesKey(1)));
		Day _day0 = new Day(new Date(DAY0));
		// Points come back in time order although trend() gives them latest first. Target a reads
		// Day 0 = 1, Day 1 = 11, Day 2 = 21, each bucketed into a Day period.
		assertEquals(Arrays.<Object> asList(_day0, 1, _day0.next(), 11, _day0.next().next(), 21), points(_lines.getSeries(0)));
		assertEquals("Time", _plot.getDomainAxis().getLabel());
		assertEquals("Load (ms)", _plot.getRangeAxis().getLabel());

		List<BeanEntity> _rows = trend();
		Map<String, AttributeInfo> _columns = columns("Target", "target", DataType.STRING, "Time", "time", DataType.DATE,
				"Load", "load", DataType.INTEGER);
		BeanEntityReportDataProvider _first = new BeanEntityReportDataProvider(_rows, _columns);
		// This provider is built only for its side effect of sorting _rows under _first.
		new BeanEntityReportDataProvider(_rows, _columns, sortOn("Target", SortType.ASCENDING));
		try {
			new ChartProvider().createChart(_first, null, settings("RPT_CHART_TYPE_KEY", 2),
					new ChartAttributeInfo("Target", "Time", "Load"));
			fail();
		} catch (ConcurrentModificationException _e) {
			// the second provider sorted the list under the first one's rows
		}
	}

	private static List<String> legends(JFreeChart pChart) {
		List<String> _legends = new ArrayList<String>();
		for (Object _title : pChart.getSubtitles()) {
			if (_title instanceof LegendTitle) {
				LegendItemSource _source = ((LegendTitle) _title).getSources()[0];
				for (int i = 0; i < _source.getLegendItems().getItemCount(); i++) {
					_legends.add(_source.getLegendItems().get(i).getLabel());
				}
			}
		}
		java.util.Collections.sort(_legends);
		return _legends;
	}

	@Test
	public void drawsOneAxisPerUnitForTheTrendedAttributes() throws Exception {
		Map<String, AttributeInfo> _columns = columns("Target", "target", DataType.STRING, "Time", "time", DataType.DATE,
				"Load", "load", DataType.INTEGER, "Memory", "memory", DataType.INTEGER);
		// The entries are replaced so the display names carry a unit in parentheses. The expected
		// axis labels, "ms" and "MB", are those units.
		_columns.put("Load", new AttributeInfo("Load (ms)", "load", DataType.INTEGER));
		_columns.put("Memory", new AttributeInfo("Memory (MB)", "memory", DataType.INTEGER));
		// trend().get(0) is a on day 2 (load 21, memory 1002) and get(2) is a on day 1 (load 11,
		// memory 1001). The first point of each line is therefore day 1's 11 and 1001.
		List<BeanEntity> _rows = new ArrayList<BeanEntity>(Arrays.asList(trend().get(0), trend().get(2)));

		JFreeChart _chart = chart(_rows, _columns,
				settings("RPT_CHART_TYPE_KEY", 2, "RPT_CHART_ATTRIBUTES", Arrays.asList("Load", "Memory")),
				new ChartAttributeInfo("Target", "Time", "Load"));

		XYPlot _plot = _chart.getXYPlot();
		// The trended attributes are expected in datasets 1 and 2, with two range axes in all.
		assertEquals(2, _plot.getRangeAxisCount());
		List<String> _seen = new ArrayList<String>();
		for (int i = 1; i <= 2; i++) {
			TimeSeries _line = ((TimeSeriesCollection) _plot.getDataset(i)).getSeries(0);
			_seen.add(_plot.getRangeAxisForDataset(i).getLabel() + " " + _line.getKey() + " " + _line.getValue(0));
		}
		assertEquals(Arrays.asList("ms a 11", "MB a 1001"), _seen);
		assertEquals(Arrays.asList("Load (ms)", "Memory (MB)"), legends(_chart));
		// With one target, legends show only attribute names; with two targets, each item reads
		// "target - attribute".
		assertEquals(Arrays.asList("a - Load (ms)", "a - Memory (MB)", "b - Load (ms)", "b - Memory (MB)"),
				legends(chart(trend(), _columns, settings("RPT_CHART_TYPE_KEY", 2, "RPT_CHART_ATTRIBUTES",
						Arrays.asList("Load", "Memory")), new ChartAttributeInfo("Target", "Time", "Load"))));

		try {
			// Asking for "Time" as the value while no numeric column exists is expected to give
			// exactly one validation error.
			chart(_rows, columns("Target", "target", DataType.STRING, "Time", "time", DataType.DATE),
					settings("RPT_CHART_TYPE_KEY", 2), new ChartAttributeInfo("Target", "Time", "Time"));
			fail();
		} catch (ReportValidationException _e) {
			assertEquals(1, _e.getErrors().size());
		}
	}

	@Test
	public void drawsOneColumnSeriesPerTargetByHour() throws Exception {
		JFreeChart _chart = chart(trend(),
				columns("Target", "target", DataType.STRING, "Time", "time", DataType.DATE, "Load", "load", DataType.INTEGER),
				settings("RPT_CHART_TYPE_KEY", 3), new ChartAttributeInfo("Target", "Time", "Load"));

		TimeSeriesCollection _columns = (TimeSeriesCollection) _chart.getXYPlot().getDataset();
		assertEquals(2, _columns.getSeriesCount());
		// Target b's first hourly column is DAY0 + 2 h with load 1, after sorting by time.
		assertEquals("b", _columns.getSeriesKey(1));
		Hour _first = new Hour(new Date(DAY0 + 2 * HOUR));
		assertEquals(Arrays.<Object> asList(_first, 1), points(_columns.getSeries(1)).subList(0, 2));
	}

	private static List<String> cells(CategoryDataset pDataset) {
		List<String> _cells = new ArrayList<String>();
		for (Object _row : pDataset.getRowKeys()) {
			for (Object _column : pDataset.getColumnKeys()) {
				_cells.add(_row + "/" + _column + "=" + pDataset.getValue((Comparable) _row, (Comparable) _column));
			}
		}
		return _cells;
	}

	@Test
	public void drawsAColumnOrBarPerNumericAttributeOfEachTarget() throws Exception {
		// Row b has no requests, so the cell reads 0, and the loads 2.7 and 1.2 show as 2 and 1.
		// The string Note column is left out, and the Target sort puts a first. Types 4 and 8 are
		// expected to give the same dataset.
		List<String> _expected = Arrays.asList("a/Requests=5", "a/Load=2", "b/Requests=0", "b/Load=1");
		for (int _type : new int[] { 4, 8 }) {
			List<BeanEntity> _rows = Arrays.asList(row("target", "b", "load", 1.2, "note", "y"),
					row("target", "a", "requests", 5, "load", 2.7, "note", "x"));
			JFreeChart _chart = chart(new ArrayList<BeanEntity>(_rows),
					columns("Target", "target", DataType.STRING, "Requests", "requests", DataType.INTEGER, "Load", "load",
							DataType.DOUBLE, "Note", "note", DataType.STRING),
					settings("RPT_CHART_TYPE_KEY", _type), new ChartAttributeInfo("Target", null, null));

			assertEquals(_expected, cells(((CategoryPlot) _chart.getPlot()).getDataset()));
		}
	}

	private static List<String> slices(JFreeChart pChart) {
		PieDataset _dataset = (PieDataset) ((org.jfree.chart.plot.PiePlot) pChart.getPlot()).getDataset();
		List<String> _slices = new ArrayList<String>();
		for (Object _key : _dataset.getKeys()) {
			_slices.add(_key + "=" + _dataset.getValue((Comparable) _key));
		}
		java.util.Collections.sort(_slices);
		return _slices;
	}

	@Test
	public void slicesAPieByShareBySumAndByCount() throws Exception {
		List<BeanEntity> _rows = Arrays.asList(row("target", "b", "kind", "db", "load", 2.0),
				row("target", "a", "kind", "db", "load", 2.7), row("target", "c", "kind", "web", "load", 0.0),
				row("target", "a", "kind", "cache", "load", 2.7));
		Map<String, Object> _pie = settings("RPT_CHART_TYPE_KEY", 16);

		// With no target, slices count the rows of each kind and are keyed "share%\nKind = kind".
		// cache, 1 of 4 rows, reads 25%.
		JFreeChart _shares = chart(new ArrayList<BeanEntity>(_rows), columns("Kind", "kind", DataType.STRING), _pie,
				new ChartAttributeInfo(null, null, "Kind"));
		// No "Target" column to sort on: the rows come in the given order, a's apart.
		JFreeChart _sums = chart(new ArrayList<BeanEntity>(_rows),
				columns("Server", "target", DataType.STRING, "Load", "load", DataType.DOUBLE), _pie,
				new ChartAttributeInfo("Server", null, "Load"));
		// Grouping by target and slicing on Kind counts rows per kind: db twice, cache and web
		// once.
		JFreeChart _counts = chart(new ArrayList<BeanEntity>(_rows),
				columns("Target", "target", DataType.STRING, "Kind", "kind", DataType.STRING), _pie,
				new ChartAttributeInfo("Target", null, "Kind"));

		assertEquals(Arrays.asList("25%\nKind = cache=1", "25%\nKind = web=1", "50%\nKind = db=2"), slices(_shares));
		// a's loads 2.7 + 2.7 show as 5 and b's as 2; c's zero load leaves no slice.
		assertEquals(Arrays.asList("a=5", "b=2"), slices(_sums));
		assertEquals(Arrays.asList("cache=1", "db=2", "web=1"), slices(_counts));
	}

	@Test
	public void drawsThePlaceholderXYLineAndRefusesOtherTypes() throws Exception {
		// Type 1 gives an XY line with fixed placeholder axis labels, even with a null attribute
		// info.
		JFreeChart _chart = chart(trend(), columns("Target", "target", DataType.STRING), settings("RPT_CHART_TYPE_KEY", 1),
				null);

		assertEquals("X Axis Label", _chart.getXYPlot().getDomainAxis().getLabel());
		assertEquals("Y Axis Label", _chart.getXYPlot().getRangeAxis().getLabel());
		// Type 5 and a map with no type at all both fail with the same message.
		for (Map<String, Object> _settings : Arrays.asList(settings("RPT_CHART_TYPE_KEY", 5), settings())) {
			try {
				chart(trend(), columns("Target", "target", DataType.STRING), _settings, null);
				fail();
			} catch (Exception _e) {
				assertEquals("The Chart is invalid!", _e.getMessage());
			}
		}
	}
}
