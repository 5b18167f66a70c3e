/*
 * Builds a JFreeChart time-series line chart. Series go into the dataSet collection through
 * addTimeSeries and addLine, or are held as extra single-axis datasets through addLineDataSet.
 * createChart then turns all of this into the chart. It formats the date axis from timePeriod,
 * adjusts a low y-axis bound and rebuilds the legend. The markers, ranges, extra axes and extra
 * datasets added afterwards read chart's XYPlot, so they belong after createChart. addLine uses
 * the drawing supplier that createChart creates. Percentile lines come from evaluate, which
 * interpolates over the sorted values.
 */
package com.obviro.reports.render.chart;

import com.obviro.reports.api.ReportChartUtil;
import com.obviro.reports.api.chart.IRCTimeSeriesLineChart;
import com.obviro.reports.api.chart.model.ChartEntity;
import com.obviro.reports.api.chart.model.ChartException;
import com.obviro.reports.api.chart.model.ChartTimeLinePoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.BorderArrangement;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

public class RCTimeSeriesLineChart extends BaseChart implements
		IRCTimeSeriesLineChart {
	private static Logger log4j = Logger
			.getLogger(RCTimeSeriesLineChart.class);
	private String xAxisLabel = "xAxisLabel";
	private String yAxisLabel = "yAxisLabel";
	/**
	 * Selects the date format and tick spacing in createChart, and is passed to ReportChartUtil
	 * when dates become series periods; the default of 3 gives hourly ticks.
	 */
	private int timePeriod = 3;
	/**
	 * addlDataSets, addlAxes and addlColors are parallel: entry i of each describes one extra
	 * dataset, which createChart places at plot index i + 1.
	 */
	private Vector<TimeSeriesCollection> addlDataSets = new Vector<TimeSeriesCollection>();
	private Vector<String> addlAxes = new Vector<String>();
	private Vector<Color> addlColors = new Vector<Color>();
	/**
	 * When true, createChart and setDateRange replace JFreeChart's automatic date tick units and
	 * formats.
	 */
	private boolean overrideTimeFormat = true;
	private Font tickLabelFont = null;
	private boolean outlineVisible = true;
	private boolean shapesVisible = false;
	/**
	 * Created by createChart; addLine takes the paint for each series it adds to a nonzero plot
	 * dataset from it.
	 */
	private OWDrawingSupplier drawingSupplier;
	boolean baseLegendRemoved = false;
	// set once addAxis has replaced the original y axis
	boolean removeOrigYAxis = false;

	/**
	 * Palette indexed by dataset number modulo its 14 entries, so dataset 15 wraps to index 1 and
	 * gets black.
	 */
	public static Color[] colors = { Color.red, Color.black, Color.green,
			Color.blue, Color.orange, Color.pink, Color.darkGray, Color.yellow,
			Color.cyan, new Color(0x9b30ff), Color.gray, new Color(0x8b2323),
			Color.magenta, Color.lightGray };

	/**
	 * Constructor for RCTimeSeriesLineChart using the default time period.
	 */
	public RCTimeSeriesLineChart(String pTitle, String pXAxisLabel,
			String pYAxisLabel, List<String> pSubTitles, boolean pShowLegend,
			boolean pShowToolTips, boolean pShowURLs, int pOrientation) {
		this(pTitle, pXAxisLabel, pYAxisLabel, pSubTitles, pShowLegend,
				pShowToolTips, pShowURLs, pOrientation,
				3);
	}

	/**
	 * Constructor for RCTimeSeriesLineChart with an explicit time period.
	 */
	public RCTimeSeriesLineChart(String pTitle, String pXAxisLabel,
			String pYAxisLabel, List<String> pSubTitles, boolean pShowLegend,
			boolean pShowToolTips, boolean pShowURLs, int pOrientation,
			int pTimePeriod) {
		title = pTitle;
		showLegend = pShowLegend;
		showTooltips = pShowToolTips;
		showURLs = pShowURLs;
		getPlotOrientation(pOrientation);
		xAxisLabel = pXAxisLabel;
		yAxisLabel = pYAxisLabel;
		timePeriod = pTimePeriod;
		this.setSubTitles(pSubTitles);
		// Starts empty; createChart hands this collection to ChartFactory, and addLine writes
		// dataset-0 series here.
		dataSet = new TimeSeriesCollection();

	}

	/**
	 * Method addTimeSeries.
	 * 
	 * @param pSeries
	 */
	public void addTimeSeries(TimeSeries pSeries) {

		// The cast fails only if dataSet holds another collection type; the series is then dropped
		// and the error logged.
		try {
			((TimeSeriesCollection) dataSet).addSeries(pSeries);
		} catch (ClassCastException _e) {
			log4j.error("Exception thrown when adding time series", _e);
		}

	}

	public void addIntervalRangeMarker(String pLabel, long pStart, long pEnd,
			Color pColor) {
		XYPlot plot = (XYPlot) chart.getPlot();
		IntervalMarker _marker = new IntervalMarker(pStart, pEnd);
		_marker.setLabel(pLabel);
		_marker.setLabelFont(new Font("SansSerif", Font.ITALIC, 11));
		_marker.setLabelAnchor(RectangleAnchor.RIGHT);
		_marker.setLabelTextAnchor(TextAnchor.CENTER_RIGHT);

		// Keeps the RGB of pColor but sets alpha to 128 of 255, so the band is half transparent;
		// any alpha on pColor is dropped.
		Color _color = new Color(pColor.getRed(), pColor.getGreen(), pColor
				.getBlue(), 128);
		_marker.setPaint(_color);
		// The background layer draws the band before the data, so lines stay on top of it.
		plot.addRangeMarker(_marker, Layer.BACKGROUND);
	}

	public void addValueRangeMarker(String pLabel, long pValue, Color pColor) {
		XYPlot plot = (XYPlot) chart.getPlot();
		Marker _marker = new ValueMarker(pValue);
		_marker.setPaint(pColor);
		_marker.setLabel(pLabel);
		_marker.setLabelAnchor(RectangleAnchor.BOTTOM_RIGHT);
		_marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);

		// Four-pixel-wide dashes: 8 drawn, 4 skipped.
		_marker.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_BEVEL, 0, new float[] { 8, 4 }, 0));
		// Without a layer argument, XYPlot puts the marker in the foreground, over the lines.
		plot.addRangeMarker(_marker);
	}

	/**
	 * Sets the range of the date axis. If overrideTimeFormat == true and the
	 * time period is 4, the ticks are set in days with the format MMM-dd.
	 * 
	 * @param pStart
	 * @param pEnd
	 */
	public void setDateRange(Date pStart, Date pEnd) {
		try {
			XYPlot _plot = (XYPlot) chart.getPlot();
			DateAxis _axis = (DateAxis) _plot.getDomainAxis();
			_axis.setRange(pStart, pEnd);

			if (overrideTimeFormat
					&& timePeriod == 4) {
				// The bounds are read back after setRange so the day count is based on the range
				// the axis actually holds.
				Date _minDate = _axis.getMinimumDate();
				Date _maxDate = _axis.getMaximumDate();
				_axis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, 1));
				_axis.setDateFormatOverride(new SimpleDateFormat("MMM-dd"));
				int _days = ReportChartUtil.getTimeUnitCountForDays(_minDate,
						_maxDate);
				// Replaces the one-day unit set above; the final spacing is the day count that
				// ReportChartUtil returns for these bounds.
				_axis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, _days));
			}
		} catch (Exception _e) {
			log4j.error("Exception thrown when setting date range", _e);
		}
	}

	public void setBackgroundColor(Color pColor) {
		try {
			XYPlot _plot = (XYPlot) chart.getPlot();
			// Both the plot area and the whole chart area get the colour.
			_plot.setBackgroundPaint(pColor);
			chart.setBackgroundPaint(pColor);
		} catch (Exception _e) {
			log4j.error("Exception thrown when setting date range", _e);
		}
	}

	@Override
	public void setOverrideTimeFormat(boolean pOverride) {
		this.overrideTimeFormat = pOverride;
	}

	/**
	 * Method setYAxisRange.
	 * 
	 * @param pIndex
	 *            int
	 * @param pStart
	 *            double
	 * @param pEnd
	 *            double
	 */
	public void setYAxisRange(int pIndex, double pStart, double pEnd) {
		try {
			XYPlot _plot = (XYPlot) chart.getPlot();
			// getRangeAxis returns null for an index with no axis; the resulting exception is
			// caught and logged below.
			NumberAxis _rangeAxis = (NumberAxis) _plot.getRangeAxis(pIndex);
			_rangeAxis.setRange(pStart, pEnd);

		} catch (Exception _e) {
			log4j.error("Exception thrown when setting date range", _e);
		}

	}

	/**
	 * Creates its collection on first access, so the items added by addLegendByDataSets are the
	 * same ones LegendTitle later reads.
	 */
	class MultiLegendItemSource implements LegendItemSource {

		LegendItemCollection items;

		@Override
		public LegendItemCollection getLegendItems() {
			if (items == null) {
				items = new LegendItemCollection();
			}
			return items;
		}
	}

	/**
	 * seriesNames is matched to series by position and must have at least as many entries as the
	 * dataset has series; otherwise get(j) throws out of this method.
	 */
	public void addLegendByDataSets(List<String> seriesNames,
			int datasetIndex, boolean includeAxisName) {

		if (chart != null) {

			LegendItemSource lis = new MultiLegendItemSource();

			XYPlot _plot = (XYPlot) chart.getPlot();

			if (_plot != null) {
				XYDataset ds = _plot.getDataset(datasetIndex);
				ValueAxis va = _plot.getRangeAxisForDataset(datasetIndex);
				int seriesCount = ds.getSeriesCount();
				String vLabel = va.getLabel();

				if (seriesNames != null && seriesNames.size() > 0) {

					for (int j = 0; j < seriesCount; j++) {
						String label;
						if (includeAxisName) {
							label = vLabel + " - " + seriesNames.get(j);
						} else {
							label = seriesNames.get(j);
						}
						// Uses the paint set for series j on that dataset's own renderer, such as
						// the one addLine assigns for nonzero datasets.
						Paint p = _plot.getRenderer(datasetIndex)
								.getSeriesPaint(j);
						// A 10 by 1 rectangle draws the swatch as a short line rather than a box.
						Shape shape = new Rectangle(10, 1);

						LegendItem li = new LegendItem(label, label, label,
								null, shape, p);
						li.setFillPaint(p);
						lis.getLegendItems().add(li);
					}

				}
			}
			// Reached even when the plot is null or no names are given, so an empty legend is
			// still added.
			LegendTitle lt = new LegendTitle(lis);
			lt.setPosition(RectangleEdge.BOTTOM);

			lt.setHorizontalAlignment(HorizontalAlignment.CENTER);
			lt.setBorder(1.0, 1.0, 1.0, 1.0);
			chart.addLegend(lt);
		}

	}

	@Override
	public int addAxis(String pAxisName, boolean pIntegerTicks) {
		// Stays -1 when createChart has not run yet.
		int _index = -1;
		if (chart != null) {
			XYPlot _plot = (XYPlot) chart.getPlot();
			NumberAxis _axis = new NumberAxis(pAxisName);
			if (pIntegerTicks) {
				_axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			}
			if (tickLabelFont != null) {
				_axis.setTickLabelFont(tickLabelFont);
			}
			// First call: the index is count - 1, so the last existing axis is replaced, which is
			// the original y axis when only it exists. Later calls append at count. Example: one
			// axis gives index 0 first, then 1. If createChart added two extra axes, the count is
			// 3, so the first call replaces index 2.
			_index = _plot.getRangeAxisCount();
			if (!removeOrigYAxis) { // if true, we have removed the original
									// y-axis
				_index--;
				removeOrigYAxis = true;
			}
			_plot.setRangeAxis(_index, _axis);
			_plot.setRangeAxisLocation(_index, AxisLocation.TOP_OR_LEFT);
		}
		return _index;
	}

	@Override
	public int addDataset(int pAxisIndex) {
		int _index = -1;
		if (chart != null) {
			XYPlot _plot = (XYPlot) chart.getPlot();
			TimeSeriesCollection _timeData = new TimeSeriesCollection();
			// The collection goes in the next free slot, whose index is returned; the renderer and
			// axis mapping use the same index.
			_index = _plot.getDatasetCount();
			_plot.setDataset(_index, _timeData);

			// pAxisIndex should be an index returned by addAxis or an existing axis.
			_plot.mapDatasetToRangeAxis(_index, pAxisIndex);

			XYLineAndShapeRenderer _r = new XYLineAndShapeRenderer();

			// The palette colour becomes the renderer's base paint, which any series without its
			// own paint uses.
			Color _color = getColor(_index);

			_r.setBasePaint(_color);
			_r.setShapesVisible(shapesVisible);
			_plot.setRenderer(_index, _r);
		}
		return _index;
	}

	private Color getColor(int pIndex) {
		return colors[(pIndex) % colors.length];
	}

	/**
	 * Method createChart. Builds the time series chart from the collected
	 * data sets.
	 */
	@Override
	public void createChart() {

		if (log4j.isDebugEnabled()) {
			log4j.debug("createChart() entering");
		}

		// ChartFactory builds an XYPlot with a DateAxis domain and a NumberAxis range, which the
		// casts below depend on.
		chart = ChartFactory.createTimeSeriesChart(getTitle(),
				xAxisLabel, yAxisLabel, (TimeSeriesCollection) dataSet,
				doShowLegend(), doShowTooltips(), doShowURLs());

		XYPlot _plot = (XYPlot) chart.getPlot();
		// A fresh supplier each time createChart runs; addLine shares it for later series paints.
		drawingSupplier = new OWDrawingSupplier();
		_plot.setDrawingSupplier(drawingSupplier);

		_plot.setOutlineVisible(outlineVisible);

		// Index 0 holds the factory dataset and axis. Each extra dataset gets its own axis,
		// renderer and dataset at i + 1, mapped one to one. Only series 0 is coloured, since
		// addLineDataSet puts one series in each collection.
		for (int _i = 0; _i < addlDataSets.size(); _i++) {
			String _axisName = addlAxes.get(_i);
			Color _color = addlColors.get(_i);
			NumberAxis _axis = new NumberAxis(_axisName);
			_plot.setRangeAxis(_i + 1, _axis);
			_plot.setRangeAxisLocation(_i + 1, AxisLocation.TOP_OR_LEFT);
			XYLineAndShapeRenderer _r = new XYLineAndShapeRenderer();
			_r.setSeriesPaint(0, _color);
			_r.setShapesVisible(shapesVisible);
			_plot.setRenderer(_i + 1, _r);
			XYDataset _ds = addlDataSets.get(_i);
			_plot.setDataset(_i + 1, _ds);
			_plot.mapDatasetToRangeAxis(_i + 1, _i + 1);
		}

		// setSubtitles replaces the whole subtitle list, which removes the legend ChartFactory
		// added; a new legend is built below when enabled.
		this.chart.setSubtitles(this.getSubTitles());

		if (overrideTimeFormat) {
			DateAxis axis = (DateAxis) _plot.getDomainAxis();
			// Read before the switch because only the default branch needs the bounds.
			Date _minDate = axis.getMinimumDate();
			Date _maxDate = axis.getMaximumDate();

			// Cases 1 and 2 change only the format, keeping automatic spacing. Case 4 and any
			// unlisted value fall to default. For example, 6 gives monthly ticks shown as MMM, and
			// 7 gives quarterly ones.
			switch (timePeriod) {
			case 1:
				axis.setDateFormatOverride(new SimpleDateFormat("hh:mm:ss a"));
				break;
			case 2:
				axis.setDateFormatOverride(new SimpleDateFormat("hh:mm a"));
				break;
			case 3:
				axis.setTickUnit(new DateTickUnit(DateTickUnit.HOUR, 1));
				axis.setDateFormatOverride(new SimpleDateFormat("hh a"));
				break;
			case 5:
				axis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, 7));
				axis.setDateFormatOverride(new SimpleDateFormat("MMM-dd"));
				break;
			case 6:
				axis.setTickUnit(new DateTickUnit(DateTickUnit.MONTH, 1));
				axis.setDateFormatOverride(new SimpleDateFormat("MMM"));
				break;
			case 7:
				axis.setTickUnit(new DateTickUnit(DateTickUnit.MONTH, 3));
				axis.setDateFormatOverride(new SimpleDateFormat("MMM"));
				break;
			default:
				axis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, 1));
				axis.setDateFormatOverride(new SimpleDateFormat("MMM-dd"));
				int _days = ReportChartUtil.getTimeUnitCountForDays(_minDate,
						_maxDate);
				axis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, _days));

				break;
			}

		}

		// Only the domain axis and the primary range axis get the font here; addAxis applies it to
		// axes it creates.
		if (tickLabelFont != null) {
			_plot.getDomainAxis().setTickLabelFont(tickLabelFont);
			_plot.getRangeAxis().setTickLabelFont(tickLabelFont);
		}

		NumberAxis _yAxis = (NumberAxis) _plot.getRangeAxis();

		Number _upper = _yAxis.getUpperBound();
		if (log4j.isDebugEnabled()) {
			log4j.debug("createChart() Y Axis Upper Bound = " + _upper);
		}
		if (_upper != null) {
			// Low-valued data (peak of 1 or less, so an automatic bound of at most 1.05) gets integer
			// ticks and a bound just above 1 so that the value 1 is not drawn on the plot edge.
			if (_upper.doubleValue() <= 1.05) {
				if (log4j.isDebugEnabled()) {
					log4j.debug("createChart() Y Axis Upper Bound <= 1");
				}
				// Integer ticks stop fractional labels such as 0.2 or 0.4 when the data only
				// reaches 0 or 1.
				_yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
				_yAxis.setUpperBound(1.05);
			}
		}

		// Shown in place of lines when the plot has no data.
		_plot.setNoDataMessage("No Data Available");

		// add the legend
		if (doShowLegend()) {

			// A legend built from the plot lists the series of every dataset, the extra ones
			// included.
			LegendTitle _legend = new LegendTitle(chart.getPlot());
			BlockContainer _wrapper = new BlockContainer(
					new BorderArrangement());

			_wrapper.setBorder(BlockBorder.NONE);
			BlockContainer _items = _legend.getItemContainer();
			// Padding order is top, left, bottom, right.
			_items.setPadding(2.0, 10.0, 5.0, 2.0);
			_wrapper.add(_items);

			_legend.setWrapper(_wrapper);
			_legend.setPosition(RectangleEdge.BOTTOM);

			_legend.setHorizontalAlignment(HorizontalAlignment.CENTER);
			if (legendItemFont != null) {
				_legend.setItemFont(legendItemFont);
			}

			chart.addSubtitle(_legend);

		}

		// Only the primary renderer is changed here; the extra renderers got the shapes flag when
		// created.
		XYItemRenderer _r = _plot.getRenderer();
		if (_r instanceof XYLineAndShapeRenderer) {
			XYLineAndShapeRenderer _renderer = (XYLineAndShapeRenderer) _r;
			_renderer.setShapesVisible(shapesVisible);
		}
	}

	public void createIntegerTickUnits(int pIndex) {
		XYPlot _plot = (XYPlot) chart.getPlot();
		NumberAxis _rangeAxis = (NumberAxis) _plot.getRangeAxis(pIndex);
		if (_rangeAxis != null) {
			_rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		}
	}

	public void setSeriesColor(int pIndex, Color pColor) {
		XYPlot _plot = (XYPlot) chart.getPlot();
		// getRenderer() is the dataset-0 renderer, so this colours only series in the main
		// collection.
		_plot.getRenderer().setSeriesPaint(pIndex, pColor);
	}

	public void addSeries(ChartEntity<ChartTimeLinePoint<Number>> pChartEntity) {
		addLine(pChartEntity, 0, 0, false);
	}

	public void addSeries(ChartEntity<ChartTimeLinePoint<Number>> pChartEntity,
			int pDatasetIndex) {
		addLine(pChartEntity, pDatasetIndex, 0, false);
	}

	public void addSeries(ChartEntity<ChartTimeLinePoint<Number>> pChartEntity,
			double pPercentile) {
		// The percentile variants always target dataset 0.
		addLine(pChartEntity, 0, pPercentile, true);
	}

	/**
	 * Method addLine.
	 * 
	 * @param pChartEntity
	 *            ChartEntity
	 */
	@Override
	public void addLine(ChartEntity<ChartTimeLinePoint<Number>> pChartEntity) {
		addLine(pChartEntity, 0, 0, false);
	}

	@Override
	public void addLine(ChartEntity<ChartTimeLinePoint<Number>> pChartEntity,
			int pDatasetIndex) {
		addLine(pChartEntity, pDatasetIndex, 0, false);
	}

	public void addLine(ChartEntity<ChartTimeLinePoint<Number>> pChartEntity,
			double pPercentile) {
		addLine(pChartEntity, 0, pPercentile, true);
	}

	/**
	 * Turns an entity into a TimeSeries and adds it to dataset pDatasetIndex, then optionally adds
	 * a flat percentile line across the same dates.
	 */
	public void addLine(ChartEntity<ChartTimeLinePoint<Number>> pChartEntity,
			int pDatasetIndex, double pPercentile, boolean pDrawPercentile) {

		ChartTimeLinePoint<Number> _point = null;
		try {
			if (pChartEntity.getName() != null) {

				TimeSeries _timeSeries = new TimeSeries(pChartEntity.getName());

				List<ChartTimeLinePoint<Number>> _points = pChartEntity.getPoints();
				// Only the points with a value count toward the percentile.
				double[] _rangeValues = new double[_points.size()];
				int _valueCount = 0;

				for (int i = 0; i < _points.size(); i++) {
					_point = _points.get(i);

					Date _date = _point.getDate();
					Number _value = _point.getYValue();
					// Points missing a date or a value are skipped entirely.
					if(_value != null && _date != null){
						_rangeValues[_valueCount++] = _value.doubleValue();
						// If two dates give the same period, addOrUpdate keeps the later value.
						_timeSeries.addOrUpdate(ReportChartUtil.createDataPoint(
								timePeriod, _date), _value);
					}
				}

				// Dataset 0 goes into the collection handed to createChart when the legend is shown
				// or the chart is not made yet; every other case writes to a plot dataset, which
				// needs the chart to exist already.
				if (pDatasetIndex == 0 && (showLegend || chart == null)) {
					((TimeSeriesCollection) dataSet).addSeries(_timeSeries);
				} else if (chart != null) {

					XYPlot _plot = (XYPlot) chart.getPlot();
					TimeSeriesCollection _dataSet = (TimeSeriesCollection) _plot
							.getDataset(pDatasetIndex);
					_dataSet.addSeries(_timeSeries);
					int seriesCount = _dataSet.getSeriesCount();

					Paint p = drawingSupplier.getNextPaint();
					_plot.setDrawingSupplier(drawingSupplier);
					// seriesCount - 1 is the index of the series just added, so each new line gets
					// the supplier's next paint.
					_plot.getRenderer(pDatasetIndex).setSeriesPaint(
							seriesCount - 1, p);

				} else {
					log4j
							.error("chart must not be null to add a line to a dataset with a nonzero index");
				}

				// Runs only when requested and 0 < p <= 100; the main series has already been
				// stored either way.
				if (pDrawPercentile && 0 < pPercentile && pPercentile <= 100) {

					if (log4j.isDebugEnabled()) {
						log4j.debug("Drawing percentile line with percentile = "
								+ pPercentile);
					}
					try {
						// Returns NaN when no point had a value.
						double _percentile = evaluate(_rangeValues, 0,
								_valueCount, pPercentile);
						// Truncated for the label; 99.9 shows as 99. Suffix examples: 1 gives st,
						// 12 gives th, 22 gives nd, 33 gives rd.
						int _percent = (int) pPercentile;
						String _suffix = "th";
						// 11, 12 and 13 take "th" like other teens
						int _lastTwoDigits = _percent % 100;
						switch (_lastTwoDigits >= 11 && _lastTwoDigits <= 13 ? 0
								: _percent % 10) {
						case 1:
							_suffix = "st";
							break;
						case 2:
							_suffix = "nd";
							break;
						case 3:
							_suffix = "rd";
							break;
						}

						// %f prints the percentile with six decimal places.
						String _label = String.format("%s - %d%s Percentile = %f", 
								pChartEntity.getName(), _percent, _suffix, _percentile);

						// Two points at the dates of the first and last raw points draw a
						// horizontal line across the series. This includes points skipped above
						// for a missing value.
						TimeSeries _timeSeriesPercentile = new TimeSeries(
								_label, ReportChartUtil
										.getTimePeriodClass(timePeriod));

						_timeSeriesPercentile.addOrUpdate(ReportChartUtil
								.createDataPoint(timePeriod, _points.get(0)
										.getDate()), _percentile);
						_timeSeriesPercentile.addOrUpdate(ReportChartUtil
								.createDataPoint(timePeriod, _points.get(
										_points.size() - 1).getDate()),
								_percentile);

						((TimeSeriesCollection) dataSet)
								.addSeries(_timeSeriesPercentile);
					} catch (Exception _e) {
						log4j
								.error(
										"Unable to draw percentile line with percentile = " + pPercentile,
										_e);
					}
				} // if (pDrawPercentile)
			} else {
				if (log4j.isDebugEnabled()) {
					log4j.warn(" pChartEntity.getName() == null)");
				}
			}
		} catch (ClassCastException _e) {
			log4j.error("ClassCastException Exception thrown when adding Data Entity: "
					+ _e.getMessage(), _e);

		} catch (Exception _e) {
			log4j.error("Exception thrown when adding Data Entity: "
					+ _e.getMessage(), _e);
		}
	}

	public void addLineDataSet(
			ChartEntity<ChartTimeLinePoint<Number>> pChartEntity, String pLabel,
			Color pColor) {

		ChartTimeLinePoint<Number> _point = null;
		try {
			// record the axis name and color for createChart
			TimeSeriesCollection _timeData = new TimeSeriesCollection();
			if (pChartEntity.getName() != null) {
				TimeSeries _timeSeries = new TimeSeries(pChartEntity.getName(),
						ReportChartUtil.getTimePeriodClass(timePeriod));

				List<ChartTimeLinePoint<Number>> _points = pChartEntity.getPoints();

				for (int i = 0; i < _points.size(); i++) {
					_point = _points.get(i);

					Date _date = _point.getDate();
					Number _value = _point.getYValue();

					_timeSeries.addOrUpdate(ReportChartUtil.createDataPoint(
							timePeriod, _date), _value);

				}
				_timeData.addSeries(_timeSeries);
				// All three vectors grow together, keeping their indexes aligned; createChart
				// reads them, so calls must come before it.
				addlAxes.add(pLabel);
				addlColors.add(pColor);
				addlDataSets.add(_timeData);

			} else {
				if (log4j.isDebugEnabled()) {
					log4j.warn(" pChartEntity.getName() == null)");
				}
			}
		} catch (ClassCastException _e) {
			log4j.error("ClassCastException Exception thrown when adding Data Entity: "
					+ _e.getMessage(), _e);

		} catch (Exception _e) {
			log4j.error("Exception thrown when adding Data Entity: "
					+ _e.getMessage(), _e);
		}
	}

	public void addLine(String pName, List<Number> values, List<Date> dates) {

		// Null lists or lists of different lengths are ignored without logging.
		if (dates == null || values == null || values.size() != dates.size()) {
			return;
		}
		try {
			ChartEntity<ChartTimeLinePoint<Number>> _entity = new ChartEntity<ChartTimeLinePoint<Number>>();
			_entity.setName(pName);

			List<ChartTimeLinePoint<Number>> _points = _entity.getPoints();
			for (int i = 0; i < values.size(); i++) {
				ChartTimeLinePoint<Number> _point = new ChartTimeLinePoint<Number>();
				_point.setYValue(values.get(i));
				_point.setDate(dates.get(i));
				_points.add(_point);
			}
			// Goes to dataset 0 with no percentile.
			this.addLine(_entity);

		} catch (ChartException _ex) {
			log4j.error("Threw OWMutatorException: " + _ex.getMessage(), _ex);
		}
	}

	/**
	 * Takes effect in createChart and in later addAxis calls, so it must be set before them.
	 */
	public void setTickLabelFont(Font pFont) {
		tickLabelFont = pFont;
	}

	public void setOutlineVisible(boolean pVisible) {
		// Read only by createChart; later changes have no effect on a chart that already exists.
		outlineVisible = pVisible;
	}

	public void setShapesVisible(boolean pVisible) {
		shapesVisible = pVisible;
	}

	/**
	 * Returns an estimate of the <code>p</code>th percentile of the values in
	 * the <code>values</code> array, starting with the element in (0-based)
	 * position <code>begin</code> in the array and including <code>length</code>
	 * values. <p> Returns
	 * <code>Double.NaN</code> if <code>length</code> is <code>0</code>.
	 * Returns (for any value of <code>p</code>) <code>values[begin]</code> if
	 * <code>length</code> is 1 . </p> <p> Throws <code>IllegalArgumentException</code> if
	 * <code>values</code> is null or <code>begin</code> or <code>length</code> is
	 * negative or <code>begin + length > values.length</code> . </p>
	 * 
	 * @param values
	 *            array of input values
	 * @param p
	 *            the percentile value to compute
	 * @param begin
	 *            the first (0-based) element to include in the computation
	 * @param length
	 *            the number of array elements to include
	 * @return the percentile value
	 * @throws IllegalArgumentException
	 *             if <code> values </code> is null or the <code>start</code> or
	 *             <code>length</code> arguments are negative or not within the
	 *             array bounds, or if <code>p</code> is not in (0, 100]
	 */
	public double evaluate(double[] values, int begin, int length, double p) {

		// The return value is unused; the empty case is handled below.
		test(values, begin, length);

		if (p > 100 || p <= 0) {
			throw new IllegalArgumentException("invalid quantile value: " + p);
		}
		if (length == 0) {
			return Double.NaN;
		}
		if (length == 1) {
			return values[begin]; // always return single value for n = 1
		}

		double n = length;
		// With the values {1,2,3,4} and p = 50, pos = 50 * 5 / 100 = 2.5, fpos = 2 and dif = 0.5.
		// lower is sorted[1] = 2 and upper is sorted[2] = 3, so the result is 2.5.
		double pos = p * (n + 1) / 100;

		double fpos = Math.floor(pos);
		int intPos = (int) fpos;
		double dif = pos - fpos;
		double[] sorted = new double[length];
		// Sorting a copy leaves the caller's array and any values outside the range untouched.
		System.arraycopy(values, begin, sorted, 0, length);
		Arrays.sort(sorted);

		// Small p clamps to the minimum; with n = 4, p = 10 gives pos = 0.5 and returns sorted[0].
		if (pos < 1) {
			return sorted[0];
		}
		// Large p clamps to the maximum; with n = 4, p = 100 gives pos = 5, so sorted[3] is
		// returned.
		if (pos >= n) {
			return sorted[length - 1];
		}
		double lower = sorted[intPos - 1];
		double upper = sorted[intPos];
		return lower + dif * (upper - lower);
	}

	/**
	 * Throws IllegalArgumentException if the input values array is null,
	 * begin is negative, length is negative or begin + length > values.length.
	 *
	 * @param values the input array
	 * @param begin  index of the first array element to include
	 * @param length the number of elements to include
	 * @return true if the parameters are valid and length is not zero
	 */
	protected boolean test(final double[] values, final int begin, final int length) {

	    if (values == null) {
	        throw new IllegalArgumentException("input value array is null");
	    }
	    if (begin < 0) {
	        throw new IllegalArgumentException("start position cannot be negative");

	    }
	    if (length < 0) {
	        throw new IllegalArgumentException("length cannot be negative");
	    }

	    if (begin + length > values.length) {
	        throw new IllegalArgumentException("begin + length > values.length");
	    }

	    if (length == 0) {
	        return false;
	    }

	    return true;
	}
}
