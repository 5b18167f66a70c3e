package com.obviro.reports.render.chart;

import com.obviro.reports.api.chart.IRCBarChart;
import com.obviro.reports.api.chart.model.ChartBarPoint;
import com.obviro.reports.api.chart.model.ChartEntity;
import com.obviro.reports.api.chart.model.ChartException;

import java.awt.Paint;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.BorderArrangement;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * Bar chart backed by a DefaultCategoryDataset, where categories are bar names and series keys are
 * series ids.
 */
public class RCBarChart extends BaseChart implements IRCBarChart {
	private static Logger log4j = Logger.getLogger(RCBarChart.class);

	private String categoryAxisLabel = "";

	private String valueAxisLabel = "";

	private PlotOrientation plotOrientation = PlotOrientation.HORIZONTAL;

	/**
	 * A value of -1 turns off grouping of small bars into the "other" bar; any value of 0 or more
	 * turns it on.
	 */
	private int otherMinValue = -1;

	private int otherTotalValue = 0;

	private String otherName = null;

	private boolean showValueLabel = false;

	/**
	 * Constructor
	 */
	public RCBarChart(String pTitle, String pCategoryAxisLabel,
			String pValueAxisLabel, List<String> pSubTitles,
			boolean pShowLegend, boolean pShowToolTips, boolean pShowURLs,
			int pOrientation) {
		// Uses "Other" as the group name and -1, so small values are never grouped.
		this(pTitle, pCategoryAxisLabel, pValueAxisLabel, pSubTitles,
				pShowLegend, pShowToolTips, pShowURLs, false, "Other", -1,
				pOrientation);
	}

	public RCBarChart(String pTitle, String pCategoryAxisLabel,
			String pValueAxisLabel, List<String> pSubTitles,
			boolean pShowLegend, boolean pShowToolTips, boolean pShowURLs,
			boolean pShowValueLabel, int pOrientation) {
		this(pTitle, pCategoryAxisLabel, pValueAxisLabel, pSubTitles,
				pShowLegend, pShowToolTips, pShowURLs, pShowValueLabel,
				"Other", -1, pOrientation);
	}

	public RCBarChart(String pTitle, String pCategoryAxisLabel,
			String pValueAxisLabel, List<String> pSubTitles,
			boolean pShowLegend, boolean pShowToolTips, boolean pShowURLs,
			boolean pShowValueLabel, String pOtherName, int pOtherGroupingValue,
			int pOrientation) {
		this.title = pTitle;
		this.showLegend = pShowLegend;
		this.showTooltips = pShowToolTips;
		this.showURLs = pShowURLs;
		this.plotOrientation = getPlotOrientation(pOrientation);

		this.otherMinValue = pOtherGroupingValue;
		this.otherName = pOtherName;

		this.categoryAxisLabel = pCategoryAxisLabel;
		this.valueAxisLabel = pValueAxisLabel;
		this.setSubTitles(pSubTitles);

		this.dataSet = new DefaultCategoryDataset();
	}

	/*
	 * IRCBarChart methods
	 */
	public void addBar(String pName, int pValue) {
		if (otherMinValue > -1 && pValue <= otherMinValue) {
			otherTotalValue = otherTotalValue + pValue;
		} else {
			addBar(createBarEntity(pName, null, pValue));
		}
	}

	/*
	 * IRCBarChart methods
	 */
	@Override
	public void addBar(String pName, String pSeries, int pValue) {
		if (otherMinValue > -1 && pValue <= otherMinValue) {
			otherTotalValue = otherTotalValue + pValue;
		} else {
			addBar(createBarEntity(pName, pSeries, pValue));
		}
	}

	/**
	 * Add a ChartEntity defining the data to the DefaultCategoryDataset. Get
	 * the Category and create it in the BarChart. Get the Series Id and if it
	 * has value, use it as the series. If not use series 1.
	 * 
	 * @param pChartEntity
	 *            A ChartEntity representing the data.
	 */
	private void addBar(ChartEntity<ChartBarPoint<Number>> pChartEntity) {
		/*
		 * The point value is represented by the DefaultCategoryDataset value.
		 * The series is represented by the DefaultCategoryDataset series key.
		 * The group by is represented by the DefaultCategoryDataset category
		 * string. Therefore, the ChartEntity Name is appended to the point and
		 * retrieved by the appropriate methods.
		 * 
		 * The DefaultCategoryDataset looks as follows: series 1 series 2
		 * category 1 [ val 1 ] [ val ? ] category 2 [ val 2 ] [ val ? ]
		 * category 3 [ val 3 ] [ val ? ]
		 * 
		 */
		try {
			// Get the Category name, this is the "Group By" field.
			String _category = pChartEntity.getName();

			List<ChartBarPoint<Number>> _points = pChartEntity.getPoints();
			ChartBarPoint<Number> _point = _points.get(0);
			Number _number = _point.getValue();
			// With no series id, every such bar goes into the single series "Series 1".
			String _series = _point.getSeriesId();
			if (_series == null) {
				_series = "Series 1";
			}

			// Insert the value into the dataset.
			((DefaultCategoryDataset) dataSet).addValue(_number, _series,
					_category);
		} catch (ClassCastException _e) {
			log4j.error("RCBarChart: ClassCastException Exception thrown when adding Data Entity: " + _e.getMessage(), _e);
		} catch (Exception _e) {
			log4j.error("RCBarChart: Exception thrown when adding Data Entity: " + _e.getMessage(), _e);
		}

	}

	/**
	 * Convienence method to create a data entity to add to the chart.
	 * 
	 * @param pName
	 *            The Category name
	 * @param pSeries
	 *            The Series name.
	 * @param pValue
	 *            The Data point value.
	 * @return A ChartEntity.
	 */
	private ChartEntity<ChartBarPoint<Number>> createBarEntity(String pName,
			String pSeries, int pValue) {
		ChartEntity<ChartBarPoint<Number>> _entity = new ChartEntity<ChartBarPoint<Number>>();
		try {
			_entity.setName(pName);

			ChartBarPoint<Number> _point = new ChartBarPoint<Number>();
			// Only the first point is read back by addBar, so each entity carries exactly one
			// point.
			_point.setValue(new Integer(pValue));
			_point.setSeriesId(pSeries);

			List<ChartBarPoint<Number>> _points = _entity.getPoints();
			_points.add(_point);
		} catch (ChartException _ex) {
			log4j.error("Threw OWMutatorException: " + _ex.getMessage(), _ex);
		}

		return _entity;
	}

	/**
	 * Adds the accumulated "other" total as its own bar when positive.
	 */
	private void verifyOther() {
		// Adds the "other" bar only when the total is positive; a threshold of 0 that received
		// nothing adds no bar.
		if (otherTotalValue > 0) {
			addBar(createBarEntity(otherName, null, otherTotalValue));
		}
	}

	/*
	 * IRCBaseChart methods
	 */
	@Override
	public void createChart() {
		// Verify other.
		verifyOther();

		// Forces value labels on whatever the caller set earlier.
		setShowValueLabel(true);

		if (doShow3D()) {
			// Only a DefaultCategoryDataset is accepted here, which is what the constructor always
			// creates.
			chart = ChartFactory.createBarChart3D(getTitle(),
					this.categoryAxisLabel, this.valueAxisLabel,
					(DefaultCategoryDataset) dataSet, this.plotOrientation,
					doShowLegend(), doShowTooltips(), doShowURLs());
		} else {
			chart = ChartFactory.createBarChart(getTitle(),
					this.categoryAxisLabel, this.valueAxisLabel,
					(DefaultCategoryDataset) dataSet, this.plotOrientation,
					doShowLegend(), doShowTooltips(), doShowURLs());
		}

		// Legend
		LegendTitle _legend = new LegendTitle(chart.getPlot());
		BlockContainer _wrapper = new BlockContainer(new BorderArrangement());

		_wrapper.setBorder(BlockBorder.NONE);
		BlockContainer _items = _legend.getItemContainer();
		_items.setPadding(2d, 10d, 5d, 2d);
		_wrapper.add(_items);
		_legend.setWrapper(_wrapper);
		_legend.setPosition(RectangleEdge.BOTTOM);
		_legend.setHorizontalAlignment(HorizontalAlignment.CENTER);

		CategoryPlot categoryPlot = chart.getCategoryPlot();
		/*
		 * Use integer tick units when the range upper bound is at most 1.
		 */
		NumberAxis _yAxis = (NumberAxis) categoryPlot.getRangeAxis();
		// The upper bound comes from the auto range, so a dataset whose values are all at most 1
		// gets integer ticks and a top of 1.05, and 1 stays visible.
		Number _upper = _yAxis.getUpperBound();
		if (log4j.isDebugEnabled()) {
			log4j.debug("createChart() Y Axis Upper Bound = " + _upper);
		}
		if (_upper != null && _upper.intValue() <= 1) {
			if (log4j.isDebugEnabled()) {
				log4j.debug("createChart() Y Axis Upper Bound <= 1");
			}
			_yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			_yAxis.setUpperBound(1.05);
		}

		// Label position for the bar values; it is computed but not applied.
		if (!doShow3D() && showValueLabel) {
			ItemLabelPosition labelPosition = null;
			if (plotOrientation == PlotOrientation.HORIZONTAL) {
				labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3,
						TextAnchor.CENTER_LEFT);
			} else {
				labelPosition = new ItemLabelPosition();
			}
		}

		// Sets the subtitles first, then appends the legend when one is shown, so the legend is
		// always the last subtitle.
		chart.setSubtitles(getSubTitles());
		if (doShowLegend())
			chart.addSubtitle(_legend);
	}

	/*
	 * Generates item labels showing only the value.
	 */
	static class LabelGenerator implements CategoryItemLabelGenerator {
		public LabelGenerator() {
		}

		/**
		 * Throws a NullPointerException when the cell holds no value.
		 */
		public String generateLabel(CategoryDataset dataset, int row, int column) {
			Number value = dataset.getValue(row, column);
			return value.toString();
		}

		public String generateRowLabel(CategoryDataset dataset, int row) {
			return null;
		}

		public String generateColumnLabel(CategoryDataset dataset, int column) {
			return null;
		}
	}

	/*
	 * Provide custom painting for individual bars.
	 */
	static class CustomRenderer extends BarRenderer {
		/** The colors. */
		private Paint[] colors;

		public Paint getItemPaint(int row, int column) {
			// Colours bars by column (category), cycling through the given paints; an empty paints
			// array makes the modulo fail.
			return this.colors[column % this.colors.length];
		}

		public CustomRenderer(Paint[] paints) {
			this.colors = paints;

		}
	}

	public void setShowValueLabel(boolean pShowValueLabel) {
		this.showValueLabel = pShowValueLabel;
	}

	public void setCategoryLabelPosition(int pLabelPosition) {
		/*
		 * Does nothing.
		 */
	}
}
