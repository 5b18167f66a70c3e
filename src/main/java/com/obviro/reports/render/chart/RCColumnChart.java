/*
 * Builds a JFreeChart bar chart from name and value pairs, summing values at or under a grouping
 * threshold into one extra column. Each public addColumn either adds the value to otherTotalValue
 * or wraps it in a ChartEntity holding one ChartBarPoint. The private addColumn then unpacks that
 * entity into the DefaultCategoryDataset held in the inherited dataSet. createChart must run after
 * the last addColumn, because it first turns the running total into the grouped column and then
 * builds the chart from the dataset, replacing its subtitles and legend.
 */
package com.obviro.reports.render.chart;

import com.obviro.reports.api.chart.IRCColumnChart;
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
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;

public class RCColumnChart extends BaseChart implements IRCColumnChart
{
  private static Logger log4j = Logger.getLogger(RCColumnChart.class);

  private String categoryAxisLabel = "";
  private String valueAxisLabel = "";
  private PlotOrientation plotOrientation = PlotOrientation.VERTICAL;
  /**
   * Grouping is on for any value above -1, so a value such as -5 leaves it off, the same as the
   * default.
   */
  private int otherMinValue = -1;

  /**
   * Sum of every grouped value since construction; nothing resets it, and it reaches the dataset
   * only through verifyOther.
   */
  private int otherTotalValue = 0;
  private String otherName = null;
  private boolean showValueLabel = false;

  public RCColumnChart(String pTitle, String pCategoryAxisLabel, String pValueAxisLabel, List<String> pSubTitles, boolean pShowLegend, boolean pShowToolTips, boolean pShowURLs, int pOrientation)
  {
    // Delegates with value labels off, the grouped column named "Other" and grouping off (-1).
    this(pTitle, pCategoryAxisLabel, pValueAxisLabel, pSubTitles, pShowLegend, pShowToolTips, pShowURLs, false, "Other", -1, pOrientation);
  }

  public RCColumnChart(String pTitle, String pCategoryAxisLabel, String pValueAxisLabel, List<String> pSubTitles, boolean pShowLegend, boolean pShowToolTips, boolean pShowURLs, boolean pShowValueLabel, int pOrientation)
  {
    // Uses the same defaults as the constructor above, but passes the value-label flag through.
    this(pTitle, pCategoryAxisLabel, pValueAxisLabel, pSubTitles, pShowLegend, pShowToolTips, pShowURLs, pShowValueLabel, "Other", -1, pOrientation);
  }

  /**
   * Sets the inherited title and display flags and creates the DefaultCategoryDataset. The private
   * addColumn and createChart both cast dataSet to that type, so it must keep it. A negative
   * pOrientation, like 0, keeps VERTICAL.
   */
  public RCColumnChart(String pTitle, String pCategoryAxisLabel, String pValueAxisLabel, List<String> pSubTitles, boolean pShowLegend, boolean pShowToolTips, boolean pShowURLs, boolean pShowValueLabel, String pOtherName, int pOtherGroupingValue, int pOrientation)
  {
    title = pTitle;
    showLegend = pShowLegend;
    showTooltips = pShowToolTips;
    showURLs = pShowURLs;
    showValueLabel = pShowValueLabel;
    // 0, the provider's default, keeps the vertical columns.
    if (pOrientation > 0)
      plotOrientation = getPlotOrientation(pOrientation);
    // -1 turns grouping off and any value of 0 or more turns it on.
    otherMinValue = pOtherGroupingValue;
    otherName = pOtherName;
    categoryAxisLabel = pCategoryAxisLabel;
    valueAxisLabel = pValueAxisLabel;
    setSubTitles(pSubTitles);
    dataSet = new DefaultCategoryDataset();
  }

  public void setCategoryLabelPosition(int pLabelPosition)
  {
  }

  /**
   * A value equal to the threshold is grouped too: with a threshold of 5, values 3 and 5 add 8 to
   * the total, while 6 becomes its own column in the default series.
   */
  public void addColumn(String pName, int pValue)
  {
    // Small values are grouped into the "Other" column
    if ((otherMinValue > -1) && (pValue <= otherMinValue))
    {
      otherTotalValue += pValue;
    }
    else
    {
      addColumn(createColumnEntity(pName, null, pValue));
    }
  }

  /**
   * Grouped values lose pSeries, because their sum later lands in the "Other" column of the
   * default series.
   */
  @Override
  public void addColumn(String pName, String pSeries, int pValue)
  {
    if ((otherMinValue > -1) && (pValue <= otherMinValue))
    {
      otherTotalValue += pValue;
    }
    else
    {
      addColumn(createColumnEntity(pName, pSeries, pValue));
    }
  }

  /**
   * Only the first point of the entity is read. Any exception is logged and not rethrown, so a
   * failed add leaves the column out of the chart. Adding the same category and series twice
   * replaces the earlier value rather than summing it.
   */
  private void addColumn(ChartEntity<ChartBarPoint<Number>> pChartEntity)
  {
    try
    {
      String _category = pChartEntity.getName();
      List<ChartBarPoint<Number>> _points = pChartEntity.getPoints();
  
      ChartBarPoint<Number> _point = _points.get(0);
  
      Number num = _point.getValue();
      String _series = _point.getSeriesId();
      // A null series falls back to one shared series name, so every call without a series shares
      // one legend entry.
      if (_series == null)
        _series = "Series 1";
  
      ((DefaultCategoryDataset)dataSet).addValue(num, _series, _category);
    }
    catch (ClassCastException _e)
    {
      log4j.error("RCColumnChart: ClassCastException Exception thrown when adding Data Entity: " + _e.getMessage(), _e);
    }
    catch (Exception _e)
    {
      log4j.error("RCColumnChart: Exception thrown when adding Data Entity: " + _e.getMessage(), _e);
    }
  }

  /**
   * Wraps one value as a named entity with a single point. If a ChartException is thrown, it is
   * only logged and the entity is returned as far as it was built.
   */
  private ChartEntity<ChartBarPoint<Number>> createColumnEntity(String pName, String pSeries, int pValue)
  {
    ChartEntity<ChartBarPoint<Number>> _entity = new ChartEntity();
    try
    {
      _entity.setName(pName);
      ChartBarPoint<Number> _point = new ChartBarPoint();
      _point.setValue(new Integer(pValue));
      _point.setSeriesId(pSeries);
      List<ChartBarPoint<Number>> _points = _entity.getPoints();
      _points.add(_point);
    }
    catch (ChartException _ex)
    {
      log4j.error("Threw OWMutatorException: " + _ex.getMessage(), _ex);
    }
    return _entity;
  }

  /**
   * Adds the column only when the total is above zero, so a grouping value of 0 with only
   * zero-valued inputs adds nothing.
   */
  private void verifyOther()
  {
    // A negative total is dropped as well: with a threshold of 0, inputs of -3 and 0 give a total
    // of -3 and no column.
    if (otherTotalValue > 0)
      addColumn(createColumnEntity(otherName, null, otherTotalValue));
  }

  @Override
  public void createChart()
  {
    // Runs first so that the grouped column is already in the dataset when the factory builds the
    // plot from it.
    verifyOther();

    // Set before the factory call, which reads doShowLegend().
    setShowLegend(true);
    
    // doShow3D() chooses between the 3D and the flat bar factory; both take the same arguments.
    if (doShow3D())
      chart = ChartFactory.createBarChart3D(getTitle(), categoryAxisLabel, valueAxisLabel, (DefaultCategoryDataset)dataSet, plotOrientation, doShowLegend(), doShowTooltips(), doShowURLs());
    else
      chart = ChartFactory.createBarChart(getTitle(), categoryAxisLabel, valueAxisLabel, (DefaultCategoryDataset)dataSet, plotOrientation, doShowLegend(), doShowTooltips(), doShowURLs());

    CategoryPlot categoryPlot = chart.getCategoryPlot();
    
    // The plot shows this when the dataset has no values, for example when every input was grouped
    // and the sum was zero.
    categoryPlot.setNoDataMessage("No Data Available.");
    
    // Builds a separate legend for the plot and places it at the bottom, centred. Its items sit in
    // a borderless wrapper, padded 2 top, 10 left, 5 bottom and 2 right. It is attached only at
    // the end, after setSubtitles has removed the factory's own legend.
    LegendTitle _legend = new LegendTitle(chart.getPlot());
    BlockContainer _wrapper = new BlockContainer(new BorderArrangement());
    _wrapper.setBorder(BlockBorder.NONE);
    BlockContainer _items = _legend.getItemContainer();

    _items.setPadding(2.0D, 10.0D, 5.0D, 2.0D);
    _wrapper.add(_items);
    
    _legend.setWrapper(_wrapper);

    _legend.setPosition(RectangleEdge.BOTTOM);
    _legend.setHorizontalAlignment(HorizontalAlignment.CENTER);

    // Use integer ticks when the value range is very small
    NumberAxis _yAxis = (NumberAxis)categoryPlot.getRangeAxis();
    // The bound is read after the factory has auto-ranged the axis to the data. intValue()
    // truncates, so any bound below 2 qualifies. For columns of 0 and 1, the axis then shows
    // whole-number ticks and a fixed top of 1.05, leaving a small gap above a column of 1.
    Number _upper = _yAxis.getUpperBound();
    if (log4j.isDebugEnabled())
      log4j.debug("createChart() Y Axis Upper Bound = " + _upper);
    if ((_upper != null) && (_upper.intValue() <= 1))
    {
      if (log4j.isDebugEnabled())
        log4j.debug("createChart() Y Axis Upper Bound <= 1");
      _yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
      _yAxis.setUpperBound(1.05D);
    }
    
    if ((doShow3D() == false) && (showValueLabel))
    {
    }

    // setSubtitles replaces every subtitle the factory added, including its legend, before the
    // custom legend is appended.
    chart.setSubtitles(getSubTitles());
    chart.addSubtitle(_legend);
  }
  
  /**
   * Labels each bar with its value's toString(), for example "42" for an Integer 42, and gives no
   * row or column labels.
   */
  static class LabelGenerator implements CategoryItemLabelGenerator
  {
    public LabelGenerator()
    { 
    }
    
    public String generateLabel(CategoryDataset dataset, int row, int column)
    {
      Number value = dataset.getValue(row, column);
      return value.toString();
    }
    
    public String generateRowLabel(CategoryDataset dataset, int row)
    {
      return null;
    }
    
    public String generateColumnLabel(CategoryDataset dataset, int column)
    {
      return null;
    }
  }

  /**
   * Colours bars by column index only, cycling through the array: with three colours, column 4
   * gets colors[1]. Series do not affect the colour, and an empty array makes getItemPaint throw
   * ArithmeticException.
   */
  static class CustomRenderer extends BarRenderer
  {
    private Paint[] colors;

    public Paint getItemPaint(int row, int column)
    {
      return this.colors[(column % this.colors.length)];
    }

    public CustomRenderer(Paint[] pColors)
    {
      this.colors = pColors;
    }
  }

  public void setShowValueLabel(boolean pShowValueLabel)
  {
    showValueLabel = pShowValueLabel;
  }
}
