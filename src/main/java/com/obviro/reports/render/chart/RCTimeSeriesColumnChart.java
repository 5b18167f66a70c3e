/*
 * Builds a JFreeChart bar chart over a date axis, where each named series of dated values becomes
 * a set of columns. The constructor sets up the base dataset, either a TimeSeriesCollection or an
 * XYBarDataset wrapping one. addColumn, addSeries and addTimeSeries fill it, and addColumn places
 * each value into a time bucket chosen by timePeriod. createChart then builds the chart from that
 * dataset and sets the date format, tick spacing, legend, renderer and y-axis bound. Methods that
 * read this.chart, such as addAxis, addDataset, the marker methods and the range setters, work
 * only after createChart; setOverrideTimeFormat and setTickLabelFont are read only inside
 * createChart, so they must be called before it.
 */
package com.obviro.reports.render.chart;

import com.obviro.reports.api.ReportChartUtil;
import com.obviro.reports.api.chart.IRCTimeSeriesColumnChart;
import com.obviro.reports.api.chart.model.ChartEntity;
import com.obviro.reports.api.chart.model.ChartException;
import com.obviro.reports.api.chart.model.ChartTimeLinePoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.BorderArrangement;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * <p/>
 * Wrapper for the JFreeChart time series chart, rendered as columns.
 */
public class RCTimeSeriesColumnChart extends BaseChart implements IRCTimeSeriesColumnChart
{
    private static Logger log4j = Logger.getLogger(RCTimeSeriesColumnChart.class);
    private PlotOrientation plotOrientation = PlotOrientation.VERTICAL;
    private String xAxisLabel = "xAxisLabel";
    private String yAxisLabel = "yAxisLabel";
    /**
     * Picks both the TimeSeries period class used by addColumn, through ReportChartUtil, and the
     * date format and tick spacing in createChart; the default 3 gives hourly ticks there.
     */
    private int timePeriod = 3;
    /**
     * Passed to every ClusteredXYBarRenderer this class makes, both in createChart and in
     * addDataset.
     */
    private boolean centerColumns = false;
    /**
     * Read only in createChart; when false, the date axis keeps JFreeChart's own format and tick
     * units.
     */
    private boolean overrideTimeFormat = true;
    /**
     * Fixed at construction. addTimeSeries, addColumn and addDataset use it to decide whether a
     * dataset is an XYBarDataset to unwrap or a plain TimeSeriesCollection, so every dataset of
     * one chart is of the same kind.
     */
    private boolean useBarDataset = false;
    /**
     * Palette cycled by getColor for datasets added through addDataset; with 14 entries, index 15
     * gets colors[1], black.
     */
    public static Color[] colors = {Color.red, Color.black, Color.green, Color.blue,
        Color.orange, Color.pink, Color.darkGray, Color.yellow,
        Color.cyan, new Color(155,48,255),Color.gray,new Color(139,35,35),Color.magenta,Color.lightGray};
    
    /**
     * Applied to the domain axis and the first range axis in createChart when not null; axes added
     * later by addAxis keep their own font.
     */
    private Font tickLabelFont = null;


    /**
     * Defaults to time period 3, uncentred columns and no bar dataset, through the chain of
     * constructors below.
     */
    public RCTimeSeriesColumnChart(String pTitle, String pXAxisLabel, String pYAxisLabel,
        List<String> pSubTitles, boolean pShowLegend, boolean pShowToolTips, boolean pShowURLs,
        int pOrientation)
    {
        this(pTitle, pXAxisLabel, pYAxisLabel, pSubTitles, pShowLegend, pShowToolTips, pShowURLs,
            pOrientation, 3, false);
    }


    public RCTimeSeriesColumnChart(String pTitle, String pXAxisLabel, String pYAxisLabel,
        List<String> pSubTitles, boolean pShowLegend, boolean pShowToolTips, boolean pShowURLs,
        int pOrientation, int pTimePeriod)
    {
        this(pTitle, pXAxisLabel, pYAxisLabel, pSubTitles, pShowLegend, pShowToolTips, pShowURLs,
            pOrientation, pTimePeriod, false, false);
    }


    public RCTimeSeriesColumnChart(String pTitle, String pXAxisLabel, String pYAxisLabel,
        List<String> pSubTitles, boolean pShowLegend, boolean pShowToolTips, boolean pShowURLs,
        int pOrientation, int pTimePeriod, boolean pCenterColumns)
    {
        this(pTitle, pXAxisLabel, pYAxisLabel, pSubTitles, pShowLegend, pShowToolTips, pShowURLs,
            pOrientation, pTimePeriod, pCenterColumns, false);
    }


    /**
     * Only this constructor does the work; the other three chain to it.
     */
    public RCTimeSeriesColumnChart(String pTitle, String pXAxisLabel, String pYAxisLabel,
        List<String> pSubTitles, boolean pShowLegend, boolean pShowToolTips, boolean pShowURLs,
        int pOrientation, int pTimePeriod, boolean pCenterColumns, boolean pUseBarDataset)
    {

        super();
        this.title = pTitle;
        this.showLegend = pShowLegend;
        this.showTooltips = pShowToolTips;
        this.showURLs = pShowURLs;
        this.xAxisLabel = pXAxisLabel;
        this.yAxisLabel = pYAxisLabel;
        this.timePeriod = pTimePeriod;
        this.centerColumns = pCenterColumns;
        this.useBarDataset = pUseBarDataset;
        setSubTitles(pSubTitles);
        TimeSeriesCollection _timeData = new TimeSeriesCollection();
        _timeData.setDomainIsPointsInTime(false);
        if (pUseBarDataset) {
            // XYBarDataset gives every item a bar barWidth wide around its x value; 10000.0 ms is
            // ten seconds, until setColumnWidth changes it.
            this.dataSet = new XYBarDataset(_timeData, 10000.0);
        }
        else {
            this.dataSet = _timeData;
        }
    }


    /**
     * Sets the width of the columns for this chart. Only has an effect when a bar dataset is
     * used.
     * 
     * @param pWidth
     *        The width of the bars in milliseconds
     */
    public void setColumnWidth(double pWidth)
    {
        if (this.dataSet != null && this.dataSet instanceof XYBarDataset) {
            ((XYBarDataset)this.dataSet).setBarWidth(pWidth);
        }

    }


    /**
     * Adds a time series to the dataset.
     * 
     * @param pSeries
     *        the time series to add to the dataset
     */
    public void addTimeSeries(TimeSeries pSeries)
    {
        try {
            if (log4j.isDebugEnabled())
                log4j.debug("addTimeSeries() entering");
            // With a bar dataset, the series goes into the wrapped TimeSeriesCollection, which the
            // wrapper reads through.
            if (this.useBarDataset) {
                TimeSeriesCollection _coll = (TimeSeriesCollection)((XYBarDataset)this.dataSet)
                        .getUnderlyingDataset();
                _coll.addSeries(pSeries);
            }
            else {
                ((TimeSeriesCollection)this.dataSet).addSeries(pSeries);
            }

        } catch (ClassCastException _e) {
            // A mismatch between useBarDataset and the dataset's type is only logged, and the
            // series is dropped.
            log4j.error("Exception thrown when adding time series", _e);
        }
    }


    @Override
    public void createChart()
    {
        if (log4j.isDebugEnabled())
            log4j.debug("createChart() entering");
        // The true argument asks for a date domain axis, which the DateAxis casts below and in
        // setDateRange depend on; both dataset kinds are IntervalXYDatasets, so the cast holds.
        this.chart = ChartFactory.createXYBarChart(this.getTitle(), this.xAxisLabel, true,
            this.yAxisLabel, (IntervalXYDataset)this.dataSet, plotOrientation, doShowLegend(),
            doShowTooltips(), doShowURLs());
        // setSubtitles replaces the whole subtitle list, which drops the legend the factory added.
        this.chart.setSubtitles(this.getSubTitles());
        XYPlot _plot = (XYPlot)this.chart.getPlot();
        if (this.overrideTimeFormat) {
            DateAxis axis = (DateAxis)_plot.getDomainAxis();
            // These bounds come from the data already added when createChart runs; only the
            // default case uses them, to space its day ticks.
            Date _minDate = axis.getMinimumDate();
            Date _maxDate = axis.getMaximumDate();
            SimpleDateFormat sdf = null;
            // Values 1 to 3 give second, minute and hour labels, 5 gives weekly ticks, 6 monthly
            // and 7 three-monthly; any other value, including 4, goes to default. Case 1 sets only
            // a format and leaves tick spacing automatic.
            switch (this.timePeriod)
            {
                case 1 :
                    sdf = new SimpleDateFormat("hh:mm:ss a");
                    axis.setDateFormatOverride(sdf);
                    break;
                case 2 :
                    sdf = new SimpleDateFormat("hh:mm a");
                    axis.setTickUnit(new DateTickUnit(DateTickUnit.MINUTE, 1));
                    axis.setDateFormatOverride(sdf);
                    break;
                case 3 :
                    sdf = new SimpleDateFormat("hh a");
                    axis.setTickUnit(new DateTickUnit(DateTickUnit.HOUR, 1));
                    axis.setDateFormatOverride(sdf);
                    break;
                case 5 :
                    sdf = new SimpleDateFormat("MMM-dd");
                    axis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, 7));
                    axis.setDateFormatOverride(sdf);
                    break;
                case 6 :
                    sdf = new SimpleDateFormat("MMM");
                    axis.setTickUnit(new DateTickUnit(DateTickUnit.MONTH, 1));
                    axis.setDateFormatOverride(sdf);
                    break;
                case 7 :
                    sdf = new SimpleDateFormat("MMM");
                    axis.setTickUnit(new DateTickUnit(DateTickUnit.MONTH, 3));
                    axis.setDateFormatOverride(sdf);
                    break;
                default :
                    sdf = new SimpleDateFormat("MMM-dd");
                    axis.setDateFormatOverride(sdf);
                    // The tick step in days comes from ReportChartUtil for the axis's current
                    // span, and a DateTickUnit of that many days follows.
                    int _days = ReportChartUtil.getTimeUnitCountForDays(_minDate, _maxDate);
                    axis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, _days));
                    break;
            }
        }

        if (this.tickLabelFont != null) {
            _plot.getDomainAxis().setTickLabelFont(tickLabelFont);
            _plot.getRangeAxis().setTickLabelFont(tickLabelFont);
        }

        // Drawn in place of the plot when the datasets hold no items.
        _plot.setNoDataMessage("No Data Available");

        // Builds the legend, placed at the bottom, in place of the one that createXYBarChart adds
        // and setSubtitles removes; it is shown when doShowLegend() is true.
        LegendTitle _legend = new LegendTitle(this.chart.getPlot());
        BlockContainer _wrapper = new BlockContainer(new BorderArrangement());
        _wrapper.setBorder(BlockBorder.NONE);
        BlockContainer _items = _legend.getItemContainer();
        _items.setPadding(2.0, 10.0, 5.0, 2.0);
        _wrapper.add(_items);
        _legend.setWrapper(_wrapper);
        _legend.setPosition(RectangleEdge.BOTTOM);
        _legend.setHorizontalAlignment(HorizontalAlignment.CENTER);
        if (doShowLegend())
            this.chart.addSubtitle(_legend);

        // Replaces the renderer made by the factory, keeping its tooltip and URL generators. A
        // margin of 0.0 leaves the bars at full width, and centerColumns decides whether the bars
        // are centred on their x value.
        XYItemRenderer _factoryRenderer = _plot.getRenderer();
        ClusteredXYBarRenderer _renderer = new ClusteredXYBarRenderer(0.0, this.centerColumns);
        _renderer.setBaseToolTipGenerator(_factoryRenderer.getBaseToolTipGenerator());
        _renderer.setURLGenerator(_factoryRenderer.getURLGenerator());
        _plot.setRenderer(_renderer);
        // The cast holds because createXYBarChart makes a NumberAxis for the range; the bound read
        // next is the automatic one, computed from the data added so far.
        NumberAxis _yAxis = (NumberAxis)_plot.getRangeAxis();
        Number _upper = _yAxis.getUpperBound();
        if (log4j.isDebugEnabled())
            log4j.debug("createChart() Y Axis Upper Bound = " + _upper);
        // If the data peak is 1 or less, the axis is limited to integer ticks and capped at 1.05,
        // so a peak of 1 sits just below the top edge and no fractional ticks appear. An automatic
        // bound above 1.05 is kept, so no column is cut off.
        if (_upper != null && _upper.doubleValue() <= 1.05) {
            if (log4j.isDebugEnabled())
                log4j.debug("createChart() Y Axis Upper Bound <= 1");

            _yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            _yAxis.setUpperBound(1.05);
        }
    }


    @Override
    public void addColumn(ChartEntity<ChartTimeLinePoint<Number>> pChartEntity)
    {
        this.addColumn(pChartEntity, 0);
    }


    public void setSeriesColor(int pIndex, Color pColor)
    {
        // Colours series pIndex of the primary renderer only, the one createChart set; datasets
        // from addDataset have their own renderers. Needs createChart first, since chart is null
        // before it.
        XYPlot _plot = (XYPlot)this.chart.getPlot();
        _plot.getRenderer().setSeriesPaint(pIndex, pColor);
    }


    public void addSeries(ChartEntity<ChartTimeLinePoint<Number>> pChartEntity)
    {
        this.addColumn(pChartEntity, 0);
    }


    /**
     * pDatasetIndex is normally a value returned by addDataset; 0 is the base dataset.
     */
    public void addSeries(ChartEntity<ChartTimeLinePoint<Number>> pChartEntity, int pDatasetIndex)
    {
        this.addColumn(pChartEntity, pDatasetIndex);
    }


    public int addDataset(int pAxisIndex)
    {
        // Returns -1 when createChart has not run, and otherwise the new dataset's index, which
        // addColumn and addSeries take.
        int _index = -1;
        if (chart != null) {
            XYPlot _plot = (XYPlot)this.chart.getPlot();
            TimeSeriesCollection _timeData = new TimeSeriesCollection();
            _timeData.setDomainIsPointsInTime(false);
            // The next free index equals the current count, for example 1 when only the base
            // dataset exists.
            _index = _plot.getDatasetCount();
            if (this.useBarDataset) {
                // Bars here are 100000.0 ms wide, ten times the base dataset's default, and
                // setColumnWidth never reaches this dataset.
                _plot.setDataset(_index, new XYBarDataset(_timeData, 10000.0 * 10));
            }
            else {
                _plot.setDataset(_index, _timeData);
            }

            // pAxisIndex is normally a value returned by addAxis; 0 keeps the primary range axis.
            _plot.mapDatasetToRangeAxis(_index, pAxisIndex);
            ClusteredXYBarRenderer _r = new ClusteredXYBarRenderer(0.0, this.centerColumns);
            // The first added dataset, index 1, gets colors[1], black, as its renderer's base
            // paint.
            Color _color = this.getColor(_index);
            _r.setBasePaint(_color);
            _plot.setRenderer(_index, _r);
        }

        return _index;
    }


    public int addAxis(String pAxisName, boolean pIntegerTicks)
    {
        // Returns -1 before createChart, and otherwise the new axis index to pass to addDataset.
        int _index = -1;
        if (chart != null) {
            XYPlot _plot = (XYPlot)this.chart.getPlot();
            NumberAxis _axis = new NumberAxis(pAxisName);
            if (pIntegerTicks) {
                _axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            }
            _index = _plot.getRangeAxisCount();
            _plot.setRangeAxis(_index, _axis);
            _plot.setRangeAxisLocation(_index, AxisLocation.TOP_OR_LEFT);
        }

        return _index;
    }


    public void createIntegerTickUnits(int pIndex)
    {
        XYPlot _plot = (XYPlot)this.chart.getPlot();
        NumberAxis _rangeAxis = (NumberAxis)_plot.getRangeAxis(pIndex);
        // An index with no axis is skipped; before createChart, chart is null and the lookup above
        // throws.
        if (_rangeAxis != null) {
            _rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        }
    }


    public void setBackgroundColor(Color pColor)
    {
        // Any failure, such as a call before createChart, is logged and ignored.
        try {
            XYPlot _plot = (XYPlot)this.chart.getPlot();
            _plot.setBackgroundPaint(pColor);
            this.chart.setBackgroundPaint(pColor);
        } catch (Exception _e) {
            log4j.error("Exception thrown when setting date range", _e);
        }
    }


    public void setDateRange(Date pStart, Date pEnd)
    {
        try {
            XYPlot _plot = (XYPlot)this.chart.getPlot();
            DateAxis _axis = (DateAxis)_plot.getDomainAxis();
            // Setting a fixed range turns off auto-ranging of the date axis, so data added later
            // outside it is not shown.
            _axis.setRange(pStart, pEnd);
        } catch (Exception _e) {
            log4j.error("Exception thrown when setting date range", _e);
        }
    }


    public void addIntervalRangeMarker(String pLabel, long pStart, long pEnd, Color pColor)
    {
        XYPlot plot = (XYPlot)this.chart.getPlot();

        // Spans pStart to pEnd on the range (y) axis, so it shades a horizontal band across the
        // plot.
        IntervalMarker _marker = new IntervalMarker(pStart, pEnd);
        _marker.setLabel(pLabel);
        _marker.setLabelFont(new Font("SansSerif", Font.ITALIC, 11));
        _marker.setLabelAnchor(RectangleAnchor.LEFT);
        _marker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
        // Alpha 128 of 255 makes the band about half transparent; Layer.BACKGROUND puts it behind
        // the columns.
        Color _color = new Color(pColor.getRed(), pColor.getGreen(), pColor.getBlue(), 128);
        _marker.setPaint(_color);
        plot.addRangeMarker(_marker, Layer.BACKGROUND);
    }


    public void addValueRangeMarker(String pLabel, long pValue, Color pColor)
    {
        XYPlot plot = (XYPlot)this.chart.getPlot();
        Marker _marker = new ValueMarker(pValue);
        _marker.setPaint(pColor);
        _marker.setLabel(pLabel);
        _marker.setLabelAnchor(RectangleAnchor.BOTTOM_RIGHT);
        _marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
        _marker.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f,
            new float[] {8.0f, 4.0f}, 0.0f));
        // With no layer given, the marker goes to the plot's foreground, over the columns.
        plot.addRangeMarker(_marker);
    }


    public void setYAxisRange(int pIndex, double pStart, double pEnd)
    {
        try {
            XYPlot _plot = (XYPlot)this.chart.getPlot();
            NumberAxis _rangeAxis = (NumberAxis)_plot.getRangeAxis(pIndex);
            // setRange rejects a range whose start is not below its end; that exception, a missing
            // axis at pIndex and a call before createChart are only logged.
            _rangeAxis.setRange(pStart, pEnd);
        } catch (Exception _e) {
            log4j.error("Exception thrown when setting date range", _e);
        }
    }


    @Override
    public void setOverrideTimeFormat(boolean pOverride)
    {
        // Takes effect only if called before createChart.
        this.overrideTimeFormat = pOverride;
    }


    /**
     * Builds a TimeSeries from the entity and adds it to the base dataset, or for an index other
     * than 0 to the plot dataset made by addDataset. Any exception is logged and swallowed.
     */
    public void addColumn(ChartEntity<ChartTimeLinePoint<Number>> pChartEntity, int pDatasetIndex)
    {
        ChartTimeLinePoint<Number> _point = null;
        try {
            //
            // Entities without a name are skipped.
            if (pChartEntity.getName() != null) {
                // Both this period class and the periods from createDataPoint below come from the
                // same timePeriod, so every added period matches the series' class.
                TimeSeries _timeSeries = new TimeSeries(pChartEntity.getName(),
                    ReportChartUtil.getTimePeriodClass(this.timePeriod));
                List<ChartTimeLinePoint<Number>> _points = pChartEntity.getPoints();

                //
                // loop through each data point and add it to the time series.
                for (int i = 0; i < _points.size(); i++) {
                    _point = _points.get(i);
                    Date _date = _point.getDate();
                    Number _value = _point.getYValue();
                    // Null values and dates are skipped, which leaves a gap in place of a zero column.
                    if (_value != null && _date != null) {
                        // Points in the same time bucket replace each other.
                        _timeSeries.addOrUpdate(
                            ReportChartUtil.createDataPoint(this.timePeriod, _date), _value);
                    }
                }
                // Index 0 means this.dataSet and works before createChart. Any other index reads
                // the plot, so it needs createChart and a dataset from addDataset; a missing one
                // ends in an exception that is logged below.
                Object _target = pDatasetIndex == 0 ? this.dataSet
                        : ((XYPlot)this.chart.getPlot()).getDataset(pDatasetIndex);
                if (this.useBarDataset) {
                    TimeSeriesCollection _coll = (TimeSeriesCollection)((XYBarDataset)_target)
                            .getUnderlyingDataset();
                    _coll.addSeries(_timeSeries);
                }
                else {
                    ((TimeSeriesCollection)_target).addSeries(_timeSeries);
                }

            }
            else {
                if (log4j.isDebugEnabled())
                    log4j.warn(" pChartEntity.getName() == null)");
            }
        } catch (ClassCastException _e) {
            log4j.error("ClassCastException Exception thrown when adding Data Entity: ", _e);
        } catch (Exception _e) {
            log4j.error("Exception thrown when adding Data Entity: ", _e);
        }
    }


    public void addColumn(String pName, List<Number> values, List<Date> dates)
    {
        // Null lists or lists of unequal length are dropped silently; values[i] pairs with
        // dates[i].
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
            // Always goes to the base dataset, index 0.
            this.addColumn(_entity);
        } catch (ChartException _ex) {
            log4j.error("Threw ChartException: " + _ex.getMessage(), _ex);
        }
    }


    private Color getColor(int pIndex)
    {
        // Indices wrap around the 14-entry palette, so 14 gives colors[0], red; addDataset never
        // passes a negative index.
        return RCTimeSeriesColumnChart.colors[pIndex % RCTimeSeriesColumnChart.colors.length];
    }


    public void setTickLabelFont(Font pFont)
    {
        // Read only in createChart, so it must be set before that call.
        this.tickLabelFont = pFont;
    }

}
