/*
 * Builds a JFreeChart XY line chart from named series of numeric x,y points. The constructor
 * creates an empty XYSeriesCollection, and addXYLine turns each ChartEntity, or a plain list of
 * values, into an XYSeries and appends it. createChart then builds the chart from that collection
 * and styles it, with a white chart background, a grey plot, integer ticks on both axes, a capped
 * y bound for small data and point shapes over the lines. The y-bound check reads the bound
 * computed from the data present when createChart runs, so series should be added before it.
 */
package com.obviro.reports.render.chart;

import com.obviro.reports.api.chart.IRCXYLineChart;
import com.obviro.reports.api.chart.model.ChartEntity;
import com.obviro.reports.api.chart.model.ChartException;
import com.obviro.reports.api.chart.model.ChartLinePoint;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class RCXYLineChart extends BaseChart implements IRCXYLineChart {
    private static Logger log4j = Logger.getLogger(BaseChart.class);
    private PlotOrientation plotOrientation = null;
    private String xAxisLabel = "xAxisLabel";
    private String yAxisLabel = "yAxisLabel";


    public RCXYLineChart(String pTitle, String pXAxisLabel, String pYAxisLabel,
        List<String> pSubTitles, boolean pShowLegend, boolean pShowToolTips, boolean pShowURLs,
        int pOrientation) {

        super();
        this.title = pTitle;
        this.showLegend = pShowLegend;
        this.showTooltips = pShowToolTips;
        this.showURLs = pShowURLs;
        this.plotOrientation = getPlotOrientation(pOrientation);
        this.xAxisLabel = pXAxisLabel;
        this.yAxisLabel = pYAxisLabel;
        setSubTitles(pSubTitles);
        this.dataSet = new XYSeriesCollection();

    }

    public void addXYLine(ChartEntity<ChartLinePoint<Number>> pChartEntity) {
        ChartLinePoint<Number> _point = null;
        try {
            // All points are added before addSeries, so an exception on any point is logged and
            // the whole series is dropped.
            XYSeries _xySeries = new XYSeries(pChartEntity.getName());
            List<ChartLinePoint<Number>> _points = pChartEntity.getPoints();
            for (int i = 0; i < _points.size(); i++) {
                _point = _points.get(i);
                Number x = _point.getXValue();
                Number y = _point.getYValue();
                _xySeries.add(x, y);

            }
            ((XYSeriesCollection) this.dataSet).addSeries(_xySeries);
        } catch (ClassCastException _e) {
            log4j.error("ClassCastException Exception thrown when adding Data Entity: " + _e.getMessage(), _e);
        } catch (Exception _e) {
            log4j.error("Exception thrown when adding Data Entity: " + _e.getMessage(), _e);
        }
    }

    public void addXYLine(String pName, List<Number> pValues) {
        try {
            ChartEntity<ChartLinePoint<Number>> _entity = new ChartEntity<ChartLinePoint<Number>>();
            _entity.setName(pName);
            List<ChartLinePoint<Number>> _points = _entity.getPoints();
            for (int i = 0; i < pValues.size(); i++) {

                ChartLinePoint<Number> _point = new ChartLinePoint<Number>();
                _point.setYValue(pValues.get(i));
                // x is the list position, so values [5, 7, 2] become the points (0,5), (1,7) and
                // (2,2).
                _point.setXValue(new Integer(i));
                _points.add(_point);
            }
            this.addXYLine(_entity);

        } catch (ChartException _ex) {
            log4j.error("Threw ChartException: " + _ex.getMessage(), _ex);
        }

    }

    @Override
    public void createChart() {
        this.chart = ChartFactory.createXYLineChart(this.getTitle(), this.xAxisLabel,
                this.yAxisLabel, (XYSeriesCollection) this.dataSet, plotOrientation,
                doShowLegend(), doShowTooltips(), doShowURLs());
        chart.setBackgroundPaint(Color.white);
        // The legend is taken before setSubtitles clears the subtitle list, then added back after
        // the subtitles; it is null when the legend is off.
        LegendTitle _legend = chart.getLegend();
        this.chart.setSubtitles(this.getSubTitles());
        if (_legend != null)
            chart.addLegend(_legend);
        XYPlot plot = (XYPlot) chart.getPlot();
        plot.setBackgroundPaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.white);
        // The factory makes a NumberAxis for both axes, so these casts hold; integer tick units
        // keep the tick labels whole numbers.
        NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
        domainAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        domainAxis.setLabelFont(new Font("Helvetica", Font.PLAIN, 12));
        domainAxis.setTickLabelFont(new Font("Helvetica", Font.PLAIN, 10));
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        rangeAxis.setLabelFont(new Font("Helvetica", Font.PLAIN, 12));
        rangeAxis.setTickLabelFont(new Font("Helvetica", Font.PLAIN, 10));

        Number _upper = rangeAxis.getUpperBound();
        if (log4j.isDebugEnabled())
            log4j.debug("createChart() Y Axis Upper Bound = " + _upper);
        // Same rule as the column chart: if the peak is 1 or less, ticks are integers and the axis
        // is capped at 1.05, which is never below the automatic bound it replaces.
        if (_upper != null && _upper.doubleValue() <= 1.05) {
            if (log4j.isDebugEnabled())
                log4j.debug("createChart() Y Axis Upper Bound <= 1");

            rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            rangeAxis.setUpperBound(1.05);
        }

        // Each point gets a shape filled white and outlined in its series colour, drawn on top of
        // the line.
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
        renderer.setShapesVisible(true);
        renderer.setDrawOutlines(true);
        renderer.setUseFillPaint(true);
        renderer.setFillPaint(Color.white);

    }

}
