/*
 * Draws a single value as a JFreeChart meter dial. The constructor builds a MeterPlot around a
 * one-value DefaultValueDataset. The setters change that plot or dataset directly, so they can run
 * before createChart. createChart wraps the plot in a JFreeChart and adds subtitles and a legend.
 * When an override text is set, it also adds that text in place of the dial's printed value.
 */
package com.obviro.reports.render.chart;

import com.obviro.reports.api.chart.IRCDialChart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.BorderArrangement;
import org.jfree.chart.plot.DialShape;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;

public class RCDialChart extends BaseChart implements IRCDialChart
{
  int otherMinValue = -1; 
  int otherTotalValue = 0;
  String otherName = null;
  /**
   * Created once in the constructor and shared by every setter and by createChart.
   */
  private MeterPlot meterplot = null;
  /**
   * The plot's default outline stroke, captured before any other setting and used to outline every
   * interval.
   */
  private Stroke outlineStroke = null;
  /**
   * Holds the one value the needle points to; it starts at 0.0.
   */
  private DefaultValueDataset data;
  private boolean overrideValue = false;
  private String overrideValueText = "";
 
  public RCDialChart(String pTitle, List<String> pSubTitles, boolean pShowLegend, boolean pShowToolTips, boolean pShowURLs) 
  {
    // Delegates with the grouped name "Other" and grouping value -1.
    this(pTitle, pSubTitles, pShowLegend, pShowToolTips, pShowURLs, "Other", -1);
  }
  
  public RCDialChart(String pTitle, List<String> pSubTitles, boolean pShowLegend, boolean pShowToolTips, boolean pShowURLs, String pOtherName, int pOtherGroupingValue) 
  {
    this.title = pTitle;
    this.showLegend = pShowLegend;
    this.showTooltips = pShowToolTips;
    this.showURLs = pShowURLs;
    this.otherMinValue = pOtherGroupingValue;
    this.otherName = pOtherName;
    setSubTitles(pSubTitles);
    // Sets the defaults: black needle and value, visible tick labels, and a 180 degree
    // chord-shaped dial. The setters below can change each of these.
    data = new DefaultValueDataset(0.0);
    meterplot = new MeterPlot(data);
    
    outlineStroke = meterplot.getOutlineStroke();
    meterplot.setNeedlePaint(Color.BLACK);
    meterplot.setValuePaint(Color.BLACK);  
    meterplot.setTickLabelsVisible(true);    
    meterplot.setDialShape(DialShape.CHORD);
    meterplot.setMeterAngle(180);    
  }
  
  public void setOverrideValue(boolean pOverride)
  {
    // Only toggles the flag and keeps any text set earlier.
    this.overrideValue = pOverride; 
  }
  
  /**
   * Setting the text also switches the override on, and setOverrideValue(false) afterwards
   * switches it off again while keeping the text. Without a text the override shows an empty one.
   */
  public void setOverrideValueText(String pText)
  {
    this.overrideValue = true;
    this.overrideValueText = pText;
  }
  
  public void setValueColor(Color pColor)
  {
    this.meterplot.setValuePaint(pColor);
  }
  
  public void setDialAngle(int pAngle)
  {
    this.meterplot.setMeterAngle(pAngle);
  }

  public void setUnitsType(String pUnits)
  {
    this.meterplot.setUnits(pUnits);
  }

  public void setTickSize(int pTickSize)
  {
    this.meterplot.setTickSize(pTickSize);
  }

  public void setRange(int pLowVal, int pHighVal)
  {
    // Both bounds become doubles. JFreeChart's Range rejects a low value above the high one with
    // an IllegalArgumentException.
    this.meterplot.setRange(new Range(pLowVal, pHighVal));
  }

  public void setRange(double pLowVal, double pHighVal)
  {
    this.meterplot.setRange(new Range(pLowVal, pHighVal));
  }

  public void clearIntervals()
  {
    this.meterplot.clearIntervals();
  }
  
  public void addInterval(String pIntervalName, Color pIntervalColor, int pLowVal, int pHighVal)
  {
    // Each band gets a black outline drawn with the captured default stroke and is filled with
    // pIntervalColor.
    this.meterplot.addInterval(new MeterInterval(pIntervalName, new Range(pLowVal, pHighVal), Color.BLACK, outlineStroke, pIntervalColor));
  }

  public void addInterval(String pIntervalName, Color pIntervalColor, double pLowVal, double pHighVal)
  {
    this.meterplot.addInterval(new MeterInterval(pIntervalName, new Range(pLowVal, pHighVal), Color.BLACK, outlineStroke, pIntervalColor));
  }
  
  public void setDialValue(int pVal)
  {
    // The value is stored as a Double in the dataset the plot listens to, so the needle still
    // moves after createChart.
    data.setValue(new Double(pVal));
  }

  public void setDialValue(double pVal)
  {
    data.setValue(new Double(pVal));
  }
  
  public void setBackgroundColor(Color pColor)
  {
    // Before createChart there is no chart, so only the plot is coloured, and createChart does not
    // apply this colour to the new chart later.
    meterplot.setBackgroundPaint(pColor);
    if( chart != null )
    {
      chart.setBackgroundPaint(pColor);        
    }
  }
 
  @Override
  public void createChart()
  {
    String _title = this.title;
    
    // The overriding text is shown as a subtitle, so the dial value is hidden
    if(overrideValue)
    {
      // A fully transparent paint hides the dial's own value while the needle stays, and the
      // override text is drawn as a subtitle below.
      meterplot.setValuePaint(new Color(0, 0, 0, 0));
    }
    else
    {
      // Without an override, the dial prints its value in bold 12 point SansSerif.
      meterplot.setValueFont(new Font("SansSerif", Font.BOLD, 12));
    }
    
    
    // A null or blank title builds the chart with no title. Legend creation is turned off because
    // a custom legend is added below.
    if((_title==null) || (_title.trim().length()==0))
    {
      chart = new JFreeChart(null, null, meterplot, false);      
    }
    else
    {
      chart = new JFreeChart(this.title, JFreeChart.DEFAULT_TITLE_FONT, meterplot, false);      
    }   
    // Replaces all subtitles with the stored ones before the legend and the override text are
    // appended.
    chart.setSubtitles(getSubTitles());
    LegendTitle _legend = new LegendTitle(chart.getPlot());
    BlockContainer _wrapper = new BlockContainer(new BorderArrangement());
    _wrapper.setBorder(BlockBorder.NONE);
    BlockContainer _items = _legend.getItemContainer();

    _items.setPadding(2.0D, 10.0D, 5.0D, 2.0D);
    _wrapper.add(_items);
    
    _legend.setWrapper(_wrapper);

    _legend.setPosition(RectangleEdge.BOTTOM);
    _legend.setHorizontalAlignment(HorizontalAlignment.CENTER);
    chart.addSubtitle(_legend);
    
    if(overrideValue)
    {
      // Adds the override text as one more bottom-centred subtitle, after the legend.
      TextTitle _valueTitle = new TextTitle(overrideValueText);
      _valueTitle.setPosition(RectangleEdge.BOTTOM);
      _valueTitle.setHorizontalAlignment(HorizontalAlignment.CENTER);
      chart.addSubtitle(_valueTitle);
    }
  }
}
