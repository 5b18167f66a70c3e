/*
 * Builds a JFreeChart pie chart from name and value pairs, summing values at or under a grouping
 * threshold into one extra slice. addPieSlice either adds the value to otherTotalValue or wraps it
 * in a ChartEntity with one ChartPiePoint. The private overload then unpacks that entity into the
 * DefaultPieDataset held in dataSet. createChart must follow the last addPieSlice, because it
 * first adds the grouped slice and then builds the chart from the dataset.
 */
package com.obviro.reports.render.chart;

import com.obviro.reports.api.chart.IRCPieChart;
import com.obviro.reports.api.chart.model.ChartEntity;
import com.obviro.reports.api.chart.model.ChartException;
import com.obviro.reports.api.chart.model.ChartPiePoint;

import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.general.DefaultPieDataset;

public class RCPieChart extends BaseChart implements IRCPieChart
{
  private static Logger log4j = Logger.getLogger(RCPieChart.class);
  /**
   * Grouping is on for any value above -1, so any value below 0, not only -1, leaves it off.
   */
  int otherMinValue = -1; 
  /**
   * Running sum of the grouped values; nothing resets it.
   */
  int otherTotalValue = 0;
  String otherName = null;

  public RCPieChart(String pTitle, List<String> pSubTitles, boolean pShowLegend, boolean pShowToolTips, boolean pShowURLs)
  {
    // Delegates with the grouped slice named "Other" and grouping off (-1).
    this(pTitle, pSubTitles, pShowLegend, pShowToolTips, pShowURLs, "Other", -1);
  }

  public RCPieChart(String pTitle, List<String> pSubTitles, boolean pShowLegend, boolean pShowToolTips, boolean pShowURLs, String pOtherName, int pOtherGroupingValue)
  {
    title = pTitle;
    showLegend = pShowLegend;
    showTooltips = pShowToolTips;
    showURLs = pShowURLs;
    // A grouping value of -1 turns grouping off, and 0 or more turns it on.
    otherMinValue = pOtherGroupingValue;
    otherName = pOtherName;
    setSubTitles(pSubTitles);
    // dataSet must stay a DefaultPieDataset, because the slice methods and createChart cast it to
    // that type.
    dataSet = new DefaultPieDataset();
  }
  
  /**
   * With a threshold of 10, values 4 and 10 add 14 to the total, while 11 becomes its own slice.
   */
  @Override
  public void addPieSlice(String pName, int pValue)
  {
    // Small values are grouped into the "Other" slice
    if ((otherMinValue > -1) && (pValue <= otherMinValue))
    {
      otherTotalValue += pValue;
    }
    else
    {
      addPieSlice(createPieEntity(pName, pValue));
    }
  }

  /**
   * Reads only the first point. A name already in the dataset has its value replaced, so duplicate
   * names keep the last value, and a real slice with the grouped slice's name is overwritten by
   * it. Exceptions are logged and the slice is left out.
   */
  private void addPieSlice(ChartEntity<ChartPiePoint<Number>> pChartEntity)
  {
    try
    {
      String _category = pChartEntity.getName();
      List<ChartPiePoint<Number>> _points = pChartEntity.getPoints();

      ChartPiePoint<Number> _point = _points.get(0);

      Number num = _point.getValue();

      ((DefaultPieDataset)dataSet).setValue(_category, num);
    }
    catch (ClassCastException _e)
    {
      log4j.error("ClassCastException Exception thrown when adding Data Entity: " + _e.getMessage(), _e);
    }
    catch (Exception _e)
    {
      log4j.error("Exception thrown when adding Data Entity: " + _e.getMessage(), _e);
    }
  }

  /**
   * A ChartException is only logged, and the entity is returned as far as it was built.
   */
  private ChartEntity<ChartPiePoint<Number>> createPieEntity(String pName, int pValue)
  {
    ChartEntity<ChartPiePoint<Number>> _entity = new ChartEntity();
    try
    {
      _entity.setName(pName);
      ChartPiePoint<Number> _point = new ChartPiePoint();
      _point.setValue(new Integer(pValue));
      List<ChartPiePoint<Number>> _points = _entity.getPoints();
      _points.add(_point);
    }
    catch (ChartException _ex)
    {
      log4j.error("Threw OWMutatorException: " + _ex.getMessage(), _ex);
    }
    return _entity;
  }

  /**
   * Nothing is added when the total is not above zero.
   */
  private void verifyOther()
  {
    // A negative total, from grouped negative values, is dropped as well.
    if (otherTotalValue > 0)
    {
      if (log4j.isDebugEnabled())
        log4j.debug("Adding Other Slice: " + otherName + "/" + otherTotalValue);
      addPieSlice(createPieEntity(otherName, otherTotalValue));
    }
  }

  @Override
  public void createChart()
  {
    // Adds the grouped slice before the factory reads the dataset.
    verifyOther();
    if (doShow3D())
      chart = ChartFactory.createPieChart3D(getTitle(), (DefaultPieDataset)dataSet, doShowLegend(), doShowTooltips(), doShowURLs());
    else
      chart = ChartFactory.createPieChart(getTitle(), (DefaultPieDataset)dataSet, doShowLegend(), doShowTooltips(), doShowURLs());

    // Replaces the factory's subtitles, then puts back the legend that the factory adds when
    // doShowLegend() is true.
    LegendTitle _legend = chart.getLegend();
    chart.setSubtitles(getSubTitles());
    if (_legend != null)
      chart.addLegend(_legend);
  }
}
