/*
 * Drives the chart classes directly: it adds data, calls createChart, then reads the built
 * JFreeChart's plot, datasets, axes and markers back. The tests cover grouping small values into
 * "Other", the dial's value or override text, XY and time-series axis bounds, percentile lines,
 * extra axes and datasets added after createChart, and export sizes. A last test checks how the
 * drawing supplier wraps its paints. Exports go under folders of the temporary home that no test
 * creates, so the export methods must make missing folders.
 */
package com.obviro.reports.render.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obviro.reports.api.chart.model.ChartEntity;
import com.obviro.reports.api.chart.model.ChartTimeLinePoint;
import com.obviro.reports.render.ReportTestSupport;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;

/**
 * The chart classes used directly, as a caller does.
 */
public class ChartClassesTest extends ReportTestSupport {

	/**
	 * With a grouping value of 10, the values 4 and 6 are folded into "Other", while 12 and 20
	 * stay.
	 */
	private static final int[] VALUES = { 4, 12, 6, 20 };

	/**
	 * Reads only row 0 across every column key, as "column=value", in the dataset's column order.
	 */
	private static List<String> values(CategoryDataset pDataset) {
		List<String> _values = new ArrayList<String>();
		for (Object _column : pDataset.getColumnKeys()) {
			_values.add(_column + "=" + pDataset.getValue(pDataset.getRowKey(0), (Comparable) _column));
		}
		return _values;
	}

	@Test
	public void foldsValuesAtOrBelowTheGroupingValueIntoOther() {
		// The bar and column charts differ in class and in their last argument. The test expects
		// the bar chart vertical and the column chart horizontal.
		RCBarChart _bar = new RCBarChart(null, "", "", null, true, false, false, false, "Other", 10, 1);
		RCColumnChart _column = new RCColumnChart(null, "", "", null, true, false, false, false, "Other", 10, 2);
		RCPieChart _pie = new RCPieChart(null, null, true, false, false, "Other", 10);
		for (int _value : VALUES) {
			_bar.addBar("v" + _value, _value);
			_column.addColumn("v" + _value, _value);
			_pie.addPieSlice("v" + _value, _value);
		}
		// Grouping is done by createChart, so the datasets are read only after it.
		_bar.createChart();
		_column.createChart();
		_pie.createChart();

		// Worked case: 4 + 6 = 10 becomes Other=10, and 12 and 20 keep the order they were added
		// in. "Other" comes last in the bar, column and pie charts alike.
		List<String> _expected = Arrays.asList("v12=12", "v20=20", "Other=10");
		assertEquals(_expected, values(((CategoryPlot) ((JFreeChart) _bar.getChart()).getPlot()).getDataset()));
		assertEquals(_expected, values(((CategoryPlot) ((JFreeChart) _column.getChart()).getPlot()).getDataset()));
		assertEquals(Arrays.asList(PlotOrientation.VERTICAL, PlotOrientation.HORIZONTAL), Arrays.asList(
				((JFreeChart) _bar.getChart()).getCategoryPlot().getOrientation(),
				((JFreeChart) _column.getChart()).getCategoryPlot().getOrientation()));
		PieDataset _slices = ((PiePlot) ((JFreeChart) _pie.getChart()).getPlot()).getDataset();
		List<String> _pieValues = new ArrayList<String>();
		for (Object _key : _slices.getKeys()) {
			_pieValues.add(_key + "=" + _slices.getValue((Comparable) _key));
		}
		assertEquals(_expected, _pieValues);
		assertTrue(((JFreeChart) _pie.getChart()).getLegend() != null);
	}

	@Test
	public void showsTheDialValueOrItsOverrideText() throws Exception {
		RCDialChart _dial = new RCDialChart("Load", null, false, false, false);
		_dial.setRange(0, 100);
		_dial.addInterval("High", Color.RED, 80, 100);
		_dial.setDialValue(42);
		RCDialChart _overridden = new RCDialChart("Load", null, false, false, false);
		_overridden.setOverrideValueText("forty-two");
		// An override flag with no override text is only built, to check that createChart still
		// runs in that case.
		RCDialChart _blank = new RCDialChart("Load", null, false, false, false);
		_blank.setOverrideValue(true);
		_blank.createChart();

		_dial.createChart();
		_overridden.createChart();
		File _folder = file("dials");
		// The "dials" folder is not created beforehand, so exporting must make it before the files
		// can be read back.
		_overridden.exportToPNG(new File(_folder, "dial.png").getPath());
		_overridden.exportToJPG(new File(_folder, "dial.jpg").getPath());
		_overridden.exportToPDF(new File(_folder, "dial.pdf").getPath());

		MeterPlot _plot = (MeterPlot) ((JFreeChart) _dial.getChart()).getPlot();
		assertEquals(42.0, _plot.getDataset().getValue().doubleValue(), 0);
		assertEquals(new Range(0, 100), _plot.getRange());
		assertEquals("High", ((org.jfree.chart.plot.MeterInterval) _plot.getIntervals().get(0)).getLabel());
		// The value font size is expected to be 12 by default.
		assertEquals(12, _plot.getValueFont().getSize());
		JFreeChart _text = (JFreeChart) _overridden.getChart();
		// With override text, the dial's own value is painted fully transparent (alpha 0). The
		// text appears as the chart's last subtitle.
		assertEquals(0, ((Color) ((MeterPlot) _text.getPlot()).getValuePaint()).getAlpha());
		assertEquals("forty-two", ((TextTitle) _text.getSubtitle(_text.getSubtitleCount() - 1)).getText());
		assertEquals(1, new PdfReader(new File(_folder, "dial.pdf").getPath()).getNumberOfPages());
		// Without a size, PNG and JPG exports are 500 pixels wide, matching the 500x300 default
		// seen in the export test.
		assertEquals(Arrays.asList(500, 500), Arrays.asList(ImageIO.read(new File(_folder, "dial.png")).getWidth(),
				ImageIO.read(new File(_folder, "dial.jpg")).getWidth()));
	}

	@Test
	public void drawsAnXYLineAtPositions() {
		// addXYLine takes only y values; the x of each point is its position, so 5, 7, 9 land at x
		// = 0, 1, 2.
		RCXYLineChart _chart = new RCXYLineChart(null, "x", "y", null, true, false, false, 1);
		_chart.addXYLine("cpu", Arrays.<Number> asList(5, 7, 9));
		_chart.createChart();
		RCXYLineChart _low = new RCXYLineChart(null, "x", "y", null, true, false, false, 1);
		_low.addXYLine("ratio", Arrays.<Number> asList(0, 1.5));
		_low.createChart();
		RCXYLineChart _unit = new RCXYLineChart(null, "x", "y", null, true, false, false, 1);
		_unit.addXYLine("ratio", Arrays.<Number> asList(0, 1));
		_unit.createChart();

		XYSeries _line = ((XYSeriesCollection) ((JFreeChart) _chart.getChart()).getXYPlot().getDataset()).getSeries(0);
		assertEquals("cpu", _line.getKey());
		assertTrue(((JFreeChart) _chart.getChart()).getLegend() != null);
		assertEquals(Arrays.asList(0.0, 1.0, 2.0, 5.0, 7.0, 9.0), Arrays.asList(_line.getX(0).doubleValue(),
				_line.getX(1).doubleValue(), _line.getX(2).doubleValue(), _line.getY(0).doubleValue(),
				_line.getY(1).doubleValue(), _line.getY(2).doubleValue()));
		// The upper bound of a 0-to-1.5 series only has to exceed 1.5, but a 0-to-1 series must
		// get exactly 1.05.
		assertTrue(((JFreeChart) _low.getChart()).getXYPlot().getRangeAxis().getUpperBound() > 1.5);
		assertEquals(1.05, ((JFreeChart) _unit.getChart()).getXYPlot().getRangeAxis().getUpperBound(), 0);
	}

	/**
	 * Dates pCount hours apart, starting at DAY0.
	 */
	private static List<Date> hours(int pCount) {
		List<Date> _dates = new ArrayList<Date>();
		for (int i = 0; i < pCount; i++) {
			_dates.add(new Date(DAY0 + i * HOUR));
		}
		return _dates;
	}

	/**
	 * Builds a named series of pCount hourly points with y values 1 to pCount, the shape addSeries
	 * and addLineDataSet take.
	 */
	private static ChartEntity<ChartTimeLinePoint<Number>> entity(String pName, int pCount) throws Exception {
		ChartEntity<ChartTimeLinePoint<Number>> _entity = new ChartEntity<ChartTimeLinePoint<Number>>();
		_entity.setName(pName);
		for (int i = 0; i < pCount; i++) {
			ChartTimeLinePoint<Number> _point = new ChartTimeLinePoint<Number>();
			_point.setDate(hours(pCount).get(i));
			_point.setYValue(i + 1);
			_entity.getPoints().add(_point);
		}
		return _entity;
	}

	@Test
	public void drawsTimeLinesPercentilesExtraAxesAndMarkers() throws Exception {
		// Series go into dataset 0 in order: web at index 0, db at 1, db's percentile line at 2,
		// gap at 3 and gap's percentile line at 4.
		RCTimeSeriesLineChart _chart = new RCTimeSeriesLineChart(null, "Time", "Load", null, true, false, false, 1, 3);
		_chart.addLine("web", Arrays.<Number> asList(3, 1, 2), hours(3));
		_chart.addSeries(entity("db", 10), 90.0);
		ChartEntity<ChartTimeLinePoint<Number>> _gap = entity("gap", 4);
		// A null y value is left out of the percentile, so the 50th percentile below is taken over
		// {1, 3, 4}, not over four values.
		_gap.getPoints().get(1).setYValue(null);
		_chart.addSeries(_gap, 50.0);
		// addLineDataSet puts "mem" in its own dataset 1, with range axis "MB" and blue paint.
		_chart.addLineDataSet(entity("mem", 2), "MB", Color.BLUE);
		_chart.setOutlineVisible(false);
		_chart.createChart();
		// The date range and both markers are set after createChart and act on the built plot. The
		// value marker goes to the foreground layer and the interval marker to the background.
		_chart.setDateRange(new Date(DAY0), new Date(DAY0 + 12 * HOUR));
		_chart.addValueRangeMarker("limit", 8, Color.RED);
		_chart.addIntervalRangeMarker("band", 2, 4, Color.GREEN);
		RCTimeSeriesLineChart _next = new RCTimeSeriesLineChart(null, "Time", "Load", null, false, false, false, 1, 3);
		_next.addLine("web", Arrays.<Number> asList(3, 1, 2), hours(3));
		_next.createChart();
		// addAxis returns the new axis index, and addDataset binds a new empty dataset to it. The
		// main dataset keeps its single "web" series.
		int _errors = _next.addDataset(_next.addAxis("Errors", true));
		RCTimeSeriesLineChart _low = new RCTimeSeriesLineChart(null, "Time", "Load", null, false, false, false, 1, 3);
		_low.addLine("web", Arrays.<Number> asList(0, 1.5), hours(2));
		_low.createChart();

		XYPlot _plot = ((JFreeChart) _chart.getChart()).getXYPlot();
		TimeSeriesCollection _lines = (TimeSeriesCollection) _plot.getDataset(0);
		assertEquals(Arrays.asList(3, 1, 2), Arrays.asList(_lines.getSeries("web").getValue(0),
				_lines.getSeries("web").getValue(1), _lines.getSeries("web").getValue(2)));
		double[] _dbValues = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		// Worked value: the 90th percentile of 1..10 sits at position 0.9 × 11 = 9.9, between the
		// 9th and 10th values, so it is 9 + 0.9 × (10 − 9) = 9.9.
		double _percentile = _chart.evaluate(_dbValues, 0, 10, 90);
		assertEquals(9.9, _percentile, 1e-9);
		// The percentile line is a flat series keyed "name - Nth Percentile = value". Its second
		// point shares the time period of db's last point, index 9.
		TimeSeries _flat = _lines.getSeries(2);
		assertEquals(String.format("db - 90th Percentile = %f", _percentile), _flat.getKey());
		assertEquals(Arrays.asList(_percentile, _percentile), Arrays.asList(_flat.getValue(0), _flat.getValue(1)));
		assertEquals(_flat.getTimePeriod(1), _lines.getSeries("db").getTimePeriod(9));
		// Worked value: over {1, 3, 4} the 50th-percentile position is 0.5 × 4 = 2, so the line is
		// keyed with 3.
		assertEquals(String.format("gap - 50th Percentile = %f", _chart.evaluate(new double[] { 1, 3, 4 }, 0, 3, 50)),
				_lines.getSeriesKey(4));
		assertEquals("MB", _plot.getRangeAxisForDataset(1).getLabel());
		assertEquals("mem", ((TimeSeriesCollection) _plot.getDataset(1)).getSeriesKey(0));
		assertEquals(Color.BLUE, _plot.getRenderer(1).getItemPaint(0, 0));
		assertEquals(DAY0 + 12 * HOUR, (long) _plot.getDomainAxis().getUpperBound());
		assertEquals(8.0, ((ValueMarker) _plot.getRangeMarkers(Layer.FOREGROUND).iterator().next()).getValue(), 0);
		assertEquals(4.0, ((IntervalMarker) _plot.getRangeMarkers(Layer.BACKGROUND).iterator().next()).getEndValue(), 0);
		assertFalse(_plot.isOutlineVisible());
		// _next never calls setOutlineVisible, so its outline stays visible; only _chart turned
		// its outline off.
		assertTrue(((JFreeChart) _next.getChart()).getXYPlot().isOutlineVisible());
		assertEquals(1, ((JFreeChart) _next.getChart()).getXYPlot().getDataset().getSeriesCount());
		assertEquals("Errors", ((JFreeChart) _next.getChart()).getXYPlot().getRangeAxisForDataset(_errors).getLabel());
		assertTrue(((JFreeChart) _low.getChart()).getXYPlot().getRangeAxis().getUpperBound() > 1.5);
	}

	@Test
	public void drawsTimeColumnsOnABarDatasetWithExtraAxes() throws Exception {
		// Bars sit on an XYBarDataset that wraps a TimeSeriesCollection; setColumnWidth is in
		// milliseconds, so 1800000 is half an hour.
		RCTimeSeriesColumnChart _chart = new RCTimeSeriesColumnChart(null, "Time", "Count", null, true, false, false, 1, 3,
				false, true);
		_chart.addColumn("web", Arrays.<Number> asList(1, 2, 3), hours(3));
		_chart.setColumnWidth(1800000.0);
		_chart.createChart();

		// Adding an axis and a dataset after createChart both return index 1, and addSeries fills
		// that new dataset.
		int _axis = _chart.addAxis("Errors", true);
		int _dataset = _chart.addDataset(_axis);
		_chart.addSeries(entity("errors", 2), _dataset);
		// The shorter constructor is expected to give the same range behaviour: the upper bound
		// must still pass 1.5.
		RCTimeSeriesColumnChart _low = new RCTimeSeriesColumnChart(null, "Time", "Count", null, true, false, false, 1, 3);
		_low.addColumn("web", Arrays.<Number> asList(0, 1.5), hours(2));
		_low.createChart();

		XYPlot _plot = ((JFreeChart) _chart.getChart()).getXYPlot();
		XYBarDataset _bars = (XYBarDataset) _plot.getDataset(0);
		assertEquals(1800000.0, _bars.getBarWidth(), 0);
		TimeSeries _web = ((TimeSeriesCollection) _bars.getUnderlyingDataset()).getSeries("web");
		assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(_web.getValue(0), _web.getValue(1), _web.getValue(2)));
		assertEquals(Arrays.asList(1, 1), Arrays.asList(_axis, _dataset));
		assertEquals("Errors", _plot.getRangeAxisForDataset(_dataset).getLabel());
		assertEquals(Arrays.asList(1, 1), Arrays.asList(_bars.getSeriesCount(),
				((XYBarDataset) _plot.getDataset(_dataset)).getUnderlyingDataset().getSeriesCount()));
		assertTrue(((JFreeChart) _low.getChart()).getXYPlot().getRangeAxis().getUpperBound() > 1.5);
	}

	@Test
	public void exportsToImagesAndPdfAtTheDefaultOrAGivenSize() throws Exception {
		// Without a size, PNG, JPG and PDF exports come out at 500x300 (PDF page size in points).
		// A given size is used as it is, and getImage renders a BufferedImage of the requested
		// size.
		RCPieChart _chart = new RCPieChart("Kinds", null, true, false, false);
		_chart.addPieSlice("db", 2);
		_chart.addPieSlice("web", 3);
		_chart.createChart();
		File _folder = file("exports/new");

		_chart.exportToPNG(new File(_folder, "default.png").getPath());
		_chart.exportToPNG(new File(_folder, "sized.png").getPath(), 200, 100);
		_chart.exportToJPG(new File(_folder, "default.jpg").getPath());
		_chart.exportToJPG(new File(_folder, "sized.jpg").getPath(), 200, 100);
		_chart.exportToPDF(new File(_folder, "default.pdf").getPath());
		_chart.exportToPDF(new File(_folder, "sized.pdf").getPath(), 200, 100);

		List<String> _sizes = new ArrayList<String>();
		for (String _name : new String[] { "default.png", "sized.png", "default.jpg", "sized.jpg" }) {
			BufferedImage _image = ImageIO.read(new File(_folder, _name));
			_sizes.add(_image.getWidth() + "x" + _image.getHeight());
		}
		for (String _name : new String[] { "default.pdf", "sized.pdf" }) {
			PdfReader _reader = new PdfReader(new File(_folder, _name).getPath());
			// The PDF page size is in points and is cast to int for the comparison.
			_sizes.add((int) _reader.getPageSize(1).getWidth() + "x" + (int) _reader.getPageSize(1).getHeight());
		}
		BufferedImage _image = (BufferedImage) _chart.getImage(120, 80);
		_sizes.add(_image.getWidth() + "x" + _image.getHeight());
		assertEquals(Arrays.asList("500x300", "200x100", "500x300", "200x100", "500x300", "200x100", "120x80"), _sizes);
	}

	@Test
	public void wrapsAroundTheDefaultPaints() {
		// getFillPaintAtIndex wraps past the end of the default sequence: count + 1 maps to entry
		// 1 and count − 1 to the last entry.
		int _count = DefaultDrawingSupplier.DEFAULT_PAINT_SEQUENCE.length;

		assertEquals(DefaultDrawingSupplier.DEFAULT_PAINT_SEQUENCE[1], OWDrawingSupplier.getFillPaintAtIndex(_count + 1));
		assertEquals(DefaultDrawingSupplier.DEFAULT_PAINT_SEQUENCE[_count - 1], OWDrawingSupplier.getFillPaintAtIndex(_count - 1));
	}
}
