/*
 * Builds a JasperReports table-of-contents report from code, compiles and fills it, and hands back
 * the printed pages. The constructor fixes the title texts in a parameter map and creates an empty
 * entry data source; callers add entries with addReport and then call getPages. getPages runs
 * create, which declares the dataset parameters and fields and then picks the portrait or
 * landscape layout; both layouts place the branding image via initReportImage and fetch their
 * label texts from the message catalogue. The fill step reads the shared parameter map and entry
 * source, so all entries must be added before getPages runs.
 */
package com.obviro.reports.render.design;

import com.obviro.common.binder.Factory;
import com.obviro.core.image.IImageResolver;
import com.obviro.core.message.OWMSGQuery;
import com.obviro.reports.api.IReportTitle;
import com.obviro.reports.render.datasource.TableOfContentsDataSource;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Holds one table of contents: its title values, its entries and its layout settings. getPages
 * builds a fresh design on every call, so image loading, label lookups and compilation are all
 * repeated each time.
 */
public class TableOfContentsDesign {

  private static Logger LOG = Logger.getLogger(TableOfContentsDesign.class);
  private static final String TOC_SUMMARY = "ReportTitle";
  /**
   * Passed unchanged to fillReport as the report parameters; only keys whose names match a
   * parameter declared in create feed a $P{...} expression in the layout.
   */
  private Map<String, Object> tocParameters = new HashMap<String, Object>();
  /**
   * Entry source for the detail band; addReport writes into it and fillReport reads its rows, so
   * entries added after a fill do not appear in that fill's pages.
   */
  private TableOfContentsDataSource ds;
  /**
   * Added to the design as a style in create and also set directly on each text field, so both
   * steps must see the same style object.
   */
  private JRDesignStyle defaultStyle;
  /**
   * Compared by identity against PORTRAIT in create; any other value, null included, selects the
   * landscape layout.
   */
  private OrientationEnum orientation;
  /**
   * When false, the title band shows a blank image element, even though initReportImage still
   * runs.
   */
  private boolean doShowBranding;
  /**
   * Used either as a cache key inside the temp path or directly as a path, depending on which file
   * exists in initReportImage.
   */
  private String brandingImage;

  /**
   * Fills the parameter map once, so later changes to titleParams or rundate are not reflected.
   * rundate and the value of getDateCollected must be non-null, because toString is called on each
   * of them here.
   */
  public TableOfContentsDesign(OrientationEnum orientation, String reportName,
      IReportTitle titleParams, Date rundate, JRDesignStyle defaultStyle, boolean doShowBranding,
      String brandingImage) {
    this.defaultStyle = defaultStyle;
    this.orientation = orientation;
    this.doShowBranding = doShowBranding;
    this.brandingImage = brandingImage;

    // Both keys get the same title text, but only ReportTitle is declared as a parameter in create
    // and used by the title field.
    tocParameters.put("Title", titleParams.getTitle());
    tocParameters.put("ReportTitle", titleParams.getTitle());
    tocParameters.put("SubTitle", titleParams.getSubtitle());
    tocParameters.put("UserTitle", titleParams.getUserName());
    // The dates become text through Date.toString, so their format is that method's default and
    // not locale-aware report formatting.
    tocParameters.put("RunTitle", rundate.toString());
    tocParameters.put("CollectedTitle", titleParams.getDateCollected().toString());
    tocParameters.put("HeaderContents", "Contents");

    ds = new TableOfContentsDataSource();
    // The data source is also stored under this key, in addition to being passed to fillReport as
    // the main data source.
    tocParameters.put("TocReport", ds);
  }

  /**
   * Appends one entry to the shared data source; the index argument is passed in the second
   * position to addEntry, ahead of the subtitle.
   */
  public void addReport(int index, String title, String subTitle) {
    ds.addEntry(title, index, subTitle);
  }

  /**
   * Produces the branding image element, or null when any step fails. It reads the image bytes
   * from a cached copy if one exists, otherwise from the resolver, and checks the pixel size. It
   * then makes sure a file holds the bytes and returns an element whose expression opens that file
   * at fill time, because the report expression refers to the image by path and not by bytes.
   */
  private JRDesignImage initReportImage(JasperDesign jasperDesign) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Using Blob: " + brandingImage);
    }
    try {
      boolean useTemp = false;
      // Cache path: the oware.home system property, then /temp/jasperreports/, then the branding
      // name with .gif appended. For example, with home /opt/ow and name logo, the path is
      // /opt/ow/temp/jasperreports/logo.gif.
      String fileName = System.getProperty("oware.home") + "/temp/jasperreports/" + brandingImage
          + ".gif";
      File imageFile = new File(fileName);
      // A cached copy from an earlier run wins, so the resolver is then asked for the cache path
      // rather than the branding name.
      if (imageFile.exists()) {
        useTemp = true;
      }
      IImageResolver imageResolver = (IImageResolver) Factory.getInstance(IImageResolver.class);
      byte[] imageData = imageResolver.resolve(useTemp ? fileName : brandingImage);
      // Without a cache hit, a branding name that is itself an existing file path becomes the path
      // the expression uses, and no cache copy is written for it.
      if (!useTemp) {
        // do we have the file locally instead?
        File brandingFile = new File(brandingImage);
        if (brandingFile.exists()) fileName = brandingImage;
      }
      InputStream imageStream = new ByteArrayInputStream(imageData);
      // ImageIO.read returns null when no installed reader can decode the bytes; the size check
      // and the width and height settings are then skipped, and the element keeps its default
      // size.
      BufferedImage image = ImageIO.read(imageStream);
      // Images higher than 50 or wider than 150 pixels are rejected by throwing. The exception is
      // caught below and the method returns null, so the caller falls back to the blank
      // placeholder image. An image of exactly 150 by 50 passes, because the checks are strict
      // greater-than.
      if (image != null && (image.getHeight() > 50 || image.getWidth() > 150)) {
        String params[] = { brandingImage, image.getWidth() + "", image.getHeight() + "", "150",
            "50" };
        String error = "Error";
        if (LOG.isDebugEnabled()) LOG.debug(error + params);
        throw new Exception(error);
      }
      // The first successful run writes the bytes to the cache path, and FileUtils creates any
      // missing parent directories; later runs find the file and take the useTemp branch.
      File tempFile = new File(fileName);
      if (!tempFile.exists()) {
        FileUtils.writeByteArrayToFile(tempFile, imageData);
      }
      JRDesignExpression imageExpression = new JRDesignExpression();
      imageExpression.setValueClass(File.class);
      // The path is embedded as a Java string literal inside the report expression, which is
      // compiled later, so its backslashes and quotes are escaped.
      imageExpression.setText("new java.io.File(\"" + fileName.replace("\\", "\\\\").replace("\"", "\\\"") + "\")");
      if (LOG.isDebugEnabled()) LOG.debug("_imageExpression.getText: " + imageExpression.getText());
      // Pinned to the band's top-left corner at x 5; its size comes from the decoded pixels, so a
      // 150 by 50 image occupies 150 by 50 report units.
      JRDesignImage reportImage = new JRDesignImage(jasperDesign);
      reportImage.setX(5);
      reportImage.setY(0);
      if (image != null) {
        reportImage.setWidth(image.getWidth());
        reportImage.setHeight(image.getHeight());
      }
      reportImage.setExpression(imageExpression);
      return reportImage;
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      // Other failures, such as a rejected or unreadable image, are logged before the null return.
      LOG.error("Exception: " + e.getMessage(), e);
    }
    // Reached after either catch; the layout methods then swap in the blank placeholder element.
    return null;
  }

  /**
   * Builds the parts shared by both layouts: the design name, the default style, and a main
   * dataset with six String parameters and three fields. It then delegates the page geometry and
   * bands to the layout chosen by orientation. Every field and parameter referenced by a $F{...}
   * or $P{...} expression in the layouts must be declared here, or compilation in getPages fails.
   */
  public JasperDesign create() throws JRException {
    JasperDesign jasperDesign = new JasperDesign();
    jasperDesign.setName("TocReport");
    jasperDesign.setLanguage("java");
    jasperDesign.addStyle(defaultStyle);

    // Passing true marks this dataset as the main one, which the design requires before
    // setMainDataset.
    JRDesignDataset reportMainDataset = new JRDesignDataset(true);
    reportMainDataset.setName("TocReport");
    // These ireport properties are viewer hints for a report designer tool and do not affect
    // filling or output.
    reportMainDataset.setProperty("ireport.zoom", "3.0");
    reportMainDataset.setProperty("ireport.x", "971");
    reportMainDataset.setProperty("ireport.y", "0");

    // Only these six names are declared, so the Title and TocReport entries in the parameter map
    // are not readable by any expression in this design.
    JRDesignParameter reportMainDatasetParameter19 = new JRDesignParameter();
    reportMainDatasetParameter19.setName("ReportTitle");
    reportMainDatasetParameter19.setValueClassName("java.lang.String");
    reportMainDataset.addParameter(reportMainDatasetParameter19);
    JRDesignParameter reportMainDatasetParameter20 = new JRDesignParameter();
    reportMainDatasetParameter20.setName("SubTitle");
    reportMainDatasetParameter20.setValueClassName("java.lang.String");
    reportMainDataset.addParameter(reportMainDatasetParameter20);
    JRDesignParameter reportMainDatasetParameter21 = new JRDesignParameter();
    reportMainDatasetParameter21.setName("CollectedTitle");
    reportMainDatasetParameter21.setValueClassName("java.lang.String");
    reportMainDataset.addParameter(reportMainDatasetParameter21);
    JRDesignParameter reportMainDatasetParameter22 = new JRDesignParameter();
    reportMainDatasetParameter22.setName("UserTitle");
    reportMainDatasetParameter22.setValueClassName("java.lang.String");
    reportMainDataset.addParameter(reportMainDatasetParameter22);
    JRDesignParameter reportMainDatasetParameter23 = new JRDesignParameter();
    reportMainDatasetParameter23.setName("RunTitle");
    reportMainDatasetParameter23.setValueClassName("java.lang.String");
    reportMainDataset.addParameter(reportMainDatasetParameter23);
    JRDesignParameter reportMainDatasetParameter24 = new JRDesignParameter();
    reportMainDatasetParameter24.setName("HeaderContents");
    reportMainDatasetParameter24.setValueClassName("java.lang.String");
    reportMainDataset.addParameter(reportMainDatasetParameter24);

    // Field values come from the entry data source by these names and types; pageIndex must be an
    // Integer, because it feeds page-number hyperlinks as well as a printed number.
    JRDesignField reportMainDatasetField0 = new JRDesignField();
    reportMainDatasetField0.setName("entryText");
    reportMainDatasetField0.setDescription("");
    reportMainDatasetField0.setValueClassName("java.lang.String");
    reportMainDataset.addField(reportMainDatasetField0);
    JRDesignField reportMainDatasetField1 = new JRDesignField();
    reportMainDatasetField1.setName("reference");
    reportMainDatasetField1.setValueClassName("java.lang.String");
    reportMainDataset.addField(reportMainDatasetField1);
    JRDesignField reportMainDatasetField2 = new JRDesignField();
    reportMainDatasetField2.setName("pageIndex");
    reportMainDatasetField2.setValueClassName("java.lang.Integer");
    reportMainDataset.addField(reportMainDatasetField2);
    jasperDesign.setMainDataset(reportMainDataset);

    // Dispatches on the orientation field; only the landscape branch calls setOrientation on the
    // design.
    return
    (orientation == OrientationEnum.PORTRAIT) ? 
        createPortrait(jasperDesign) : createLandscape(jasperDesign);
  }

  /**
   * Lays out a portrait page with a title band, a repeating page header and one detail band per
   * entry. Each right-aligned title field ends exactly at the column width, so its right edge
   * lines up with the header rule. Expects the design from create, with its dataset already set,
   * and returns that same object.
   */
  public JasperDesign createPortrait(JasperDesign jasperDesign) throws JRException {
    // 595 wide by 792 high. The column width follows from the margins: 595 minus 20 left minus 20
    // right gives 555.
    jasperDesign.setPageWidth(595);
    jasperDesign.setPageHeight(792);
    // With no entries, the title and page header still print and only the detail band is left out,
    // so an empty table of contents still yields a page.
    jasperDesign.setWhenNoDataType(WhenNoDataTypeEnum.ALL_SECTIONS_NO_DETAIL);
    jasperDesign.setColumnWidth(555);
    jasperDesign.setColumnSpacing(0);
    jasperDesign.setLeftMargin(20);
    jasperDesign.setRightMargin(20);
    jasperDesign.setTopMargin(20);
    jasperDesign.setBottomMargin(30);
    jasperDesign.setProperty("ireport.zoom", "3.0");
    jasperDesign.setProperty("ireport.x", "971");
    jasperDesign.setProperty("ireport.y", "0");

    // 103 units high, enough for the lowest elements here, which start at y 83 and are 20 high.
    JRDesignBand titleBand = new JRDesignBand();
    titleBand.setHeight(103);

    // White 5-point text at the band's top, so the marker string is present in the page content
    // while being hard to see on a light background.
    JRDesignStaticText titleBand_0 = new JRDesignStaticText(jasperDesign);
    titleBand_0.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_0.setX(0);
    titleBand_0.setY(1);
    titleBand_0.setWidth(200);
    titleBand_0.setHeight(8);
    titleBand_0.setForecolor(new Color(0xFF, 0xFF, 0xFF));
    titleBand_0.setHorizontalAlignment(HorizontalAlignEnum.JUSTIFIED);
    titleBand_0.setFontSize(5);
    titleBand_0.setText("HIDDEN TEXT TO MARK THE BEGINNING OF THE TABEL OF CONTENTS");
    titleBand.addElement(titleBand_0);

    // Blank-when-null is set only on this field, so a null title leaves the space empty here.
    // Opaque mode fills its background.
    JRDesignTextField titleBand_1 = new JRDesignTextField(jasperDesign);
    titleBand_1.setBold(true);
    titleBand_1.setBlankWhenNull(true);

    titleBand_1.setStyle(defaultStyle);
    titleBand_1.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_1.setMode(ModeEnum.OPAQUE);
    // The right edge sits at 251 plus 304, which is 555, the column width; the subtitle field
    // below ends there too, at 327 plus 228.
    titleBand_1.setX(251);
    titleBand_1.setY(9);
    titleBand_1.setWidth(304);
    titleBand_1.setHeight(30);
    titleBand_1.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
    titleBand_1.setFontSize(16);
    titleBand_1.setBold(true);
    titleBand_1.setItalic(false);

    JRDesignExpression titleBand_1Expression = new JRDesignExpression();
    titleBand_1Expression.setId(8);
    titleBand_1Expression.setText("$P{ReportTitle}");
    titleBand_1.setExpression(titleBand_1Expression);
    titleBand.addElement(titleBand_1);

    JRDesignTextField titleBand_2 = new JRDesignTextField(jasperDesign);
    titleBand_2.setBold(true);

    titleBand_2.setStyle(defaultStyle);
    titleBand_2.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_2.setX(327);
    titleBand_2.setY(40);
    titleBand_2.setWidth(228);
    titleBand_2.setHeight(30);
    titleBand_2.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
    titleBand_2.setFontSize(12);
    titleBand_2.setBold(true);

    JRDesignExpression titleBand_2Expression = new JRDesignExpression();
    titleBand_2Expression.setId(9);
    titleBand_2Expression.setText("$P{SubTitle}");
    titleBand_2.setExpression(titleBand_2Expression);
    titleBand.addElement(titleBand_2);

    // Ends at 406 plus 149, which is 555. Its label from message 426 starts at x 343 on the same
    // row.
    JRDesignTextField titleBand_3 = new JRDesignTextField(jasperDesign);
    titleBand_3.setStyle(defaultStyle);
    titleBand_3.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_3.setX(406);
    titleBand_3.setY(70);
    titleBand_3.setWidth(149);
    titleBand_3.setHeight(20);
    titleBand_3.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
    titleBand_3.setFontSize(10);

    JRDesignExpression titleBand_3Expression = new JRDesignExpression();
    titleBand_3Expression.setId(10);
    titleBand_3Expression.setText("$P{CollectedTitle}");
    titleBand_3.setExpression(titleBand_3Expression);
    titleBand.addElement(titleBand_3);

    // Placed at x 56, y 69; the label from message 424 sits in the same row starting at x 0.
    JRDesignTextField titleBand_4 = new JRDesignTextField(jasperDesign);
    titleBand_4.setStyle(defaultStyle);
    titleBand_4.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_4.setX(56);
    titleBand_4.setY(69);
    titleBand_4.setWidth(139);
    titleBand_4.setHeight(20);
    titleBand_4.setFontSize(10);

    JRDesignExpression titleBand_4Expression = new JRDesignExpression();
    titleBand_4Expression.setId(11);
    titleBand_4Expression.setText("$P{UserTitle}");
    titleBand_4.setExpression(titleBand_4Expression);
    titleBand.addElement(titleBand_4);

    // Sits at y 83 beside the label from message 425, which starts at x 0 and is 48 wide, so the
    // value begins right after it.
    JRDesignTextField titleBand_5 = new JRDesignTextField(jasperDesign);
    titleBand_5.setStyle(defaultStyle);
    titleBand_5.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_5.setX(48);
    titleBand_5.setY(83);
    titleBand_5.setWidth(178);
    titleBand_5.setHeight(20);
    titleBand_5.setFontSize(10);

    JRDesignExpression titleBand_5Expression = new JRDesignExpression();
    titleBand_5Expression.setId(12);
    titleBand_5Expression.setText("$P{RunTitle}");
    titleBand_5.setExpression(titleBand_5Expression);
    titleBand.addElement(titleBand_5);

    // Called even when branding is off, so its file reads and cache write still happen; its result
    // is then discarded.
    JRDesignImage titleImage = initReportImage(jasperDesign);
    // The placeholder has no expression, so it reserves a 182 by 54 area at 18, 9 and draws
    // nothing.
    if (!doShowBranding || (titleImage == null)) {
      titleImage = new JRDesignImage(jasperDesign);
      titleImage.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
      titleImage.setX(18);
      titleImage.setY(9);
      titleImage.setWidth(182);
      titleImage.setHeight(54);
    }
    titleBand.addElement(titleImage);

    // Catalogue text followed by a colon and a space, used as the label to the left of the
    // RunTitle field.
    String runAt = OWMSGQuery.fetchMessage("RPT_REPORT", 425L);
    JRDesignStaticText titleBand_7 = new JRDesignStaticText(jasperDesign);
    titleBand_7.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_7.setX(0);
    titleBand_7.setY(83);
    titleBand_7.setWidth(48);
    titleBand_7.setHeight(20);
    titleBand_7.setFontSize(10);
    titleBand_7.setText(runAt + ": ");
    titleBand.addElement(titleBand_7);
    
    String collectedOn = OWMSGQuery.fetchMessage("RPT_REPORT", 426L);
    JRDesignStaticText titleBand_8 = new JRDesignStaticText(jasperDesign);
    titleBand_8.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_8.setX(343);
    titleBand_8.setY(70);
    titleBand_8.setWidth(79);
    titleBand_8.setHeight(20);
    titleBand_8.setFontSize(10);
    titleBand_8.setText(collectedOn + ": ");
    titleBand.addElement(titleBand_8);

    String createdBy = OWMSGQuery.fetchMessage("RPT_REPORT", 424L);
    JRDesignStaticText titleBand_9 = new JRDesignStaticText(jasperDesign);
    titleBand_9.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_9.setX(0);
    titleBand_9.setY(69);
    titleBand_9.setWidth(75);
    titleBand_9.setHeight(20);
    titleBand_9.setFontSize(10);
    titleBand_9.setText(createdBy + ": ");
    titleBand.addElement(titleBand_9);
    jasperDesign.setTitle(titleBand);

    // The page header repeats on each page of the contents: a 1-unit rule across the full 555
    // width, and the centred HeaderContents text.
    JRDesignBand pageHeaderBand = new JRDesignBand();
    pageHeaderBand.setHeight(30);
    JRDesignLine pageHeaderBand_0 = new JRDesignLine(jasperDesign);
    pageHeaderBand_0.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    pageHeaderBand_0.setX(0);
    pageHeaderBand_0.setY(3);
    pageHeaderBand_0.setWidth(555);
    pageHeaderBand_0.setHeight(1);
    pageHeaderBand.addElement(pageHeaderBand_0);
    JRDesignTextField pageHeaderBand_1 = new JRDesignTextField(jasperDesign);
    pageHeaderBand_1.setBold(true);

    pageHeaderBand_1.setStyle(defaultStyle);
    // FLOAT lets the heading move down if an element above it grows; the rule above is fixed and
    // does not stretch.
    pageHeaderBand_1.setPositionType(PositionTypeEnum.FLOAT);
    pageHeaderBand_1.setX(0);
    pageHeaderBand_1.setY(10);
    pageHeaderBand_1.setWidth(555);
    pageHeaderBand_1.setHeight(20);
    pageHeaderBand_1.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
    pageHeaderBand_1.setFontSize(14);
    pageHeaderBand_1.setBold(true);

    JRDesignExpression pageHeaderBand_1Expression = new JRDesignExpression();
    pageHeaderBand_1Expression.setId(13);
    pageHeaderBand_1Expression.setText("$P{HeaderContents}");
    pageHeaderBand_1.setExpression(pageHeaderBand_1Expression);
    pageHeaderBand.addElement(pageHeaderBand_1);
    jasperDesign.setPageHeader(pageHeaderBand);

    // One detail band is printed per entry: the entry text, an indented reference line, a row of
    // leader dots and the page number. The band is inserted at index 0 of the design's existing
    // detail section, so it becomes the first detail band.
    JRDesignBand detailBand0 = new JRDesignBand();
    detailBand0.setHeight(65);
    JRDesignTextField detailBand0_0 = new JRDesignTextField(jasperDesign);
    // Long text makes the field grow in height; because the following elements are FLOAT, they
    // move down by the same amount instead of overlapping.
    detailBand0_0.setStretchWithOverflow(true);
    // LocalPage links point to a page in the same document, and the page number comes from
    // pageIndex; the three linked fields in this band all target the same page.
    detailBand0_0.setLinkType("LocalPage");

    detailBand0_0.setStyle(defaultStyle);
    detailBand0_0.setPositionType(PositionTypeEnum.FLOAT);
    detailBand0_0.setX(45);
    detailBand0_0.setY(13);
    detailBand0_0.setWidth(478);
    detailBand0_0.setHeight(15);
    // Removing the line when blank collapses the vertical space of an empty field, so entries
    // without text do not leave gaps.
    detailBand0_0.setRemoveLineWhenBlank(true);

    JRDesignExpression detailBand0_0Expression = new JRDesignExpression();
    detailBand0_0Expression.setId(14);
    detailBand0_0Expression.setText("$F{entryText}");
    detailBand0_0.setExpression(detailBand0_0Expression);

    JRDesignExpression detailBand0_0HyperlinkPageExpression = new JRDesignExpression();
    detailBand0_0HyperlinkPageExpression.setId(15);
    detailBand0_0HyperlinkPageExpression.setText("$F{pageIndex}");
    detailBand0_0.setHyperlinkPageExpression(detailBand0_0HyperlinkPageExpression);

    detailBand0.addElement(detailBand0_0);
    JRDesignTextField detailBand0_1 = new JRDesignTextField(jasperDesign);
    detailBand0_1.setStretchWithOverflow(true);
    detailBand0_1.setLinkType("LocalPage");

    detailBand0_1.setStyle(defaultStyle);
    detailBand0_1.setPositionType(PositionTypeEnum.FLOAT);
    detailBand0_1.setX(75);
    detailBand0_1.setY(29);
    detailBand0_1.setWidth(298);
    detailBand0_1.setHeight(15);
    detailBand0_1.setRemoveLineWhenBlank(true);
    detailBand0_1.setFontSize(10);

    JRDesignExpression detailBand0_1Expression = new JRDesignExpression();
    detailBand0_1Expression.setId(16);
    detailBand0_1Expression.setText("$F{reference}");
    detailBand0_1.setExpression(detailBand0_1Expression);

    JRDesignExpression detailBand0_1HyperlinkPageExpression = new JRDesignExpression();
    detailBand0_1HyperlinkPageExpression.setId(17);
    detailBand0_1HyperlinkPageExpression.setText("$F{pageIndex}");
    detailBand0_1.setHyperlinkPageExpression(detailBand0_1HyperlinkPageExpression);

    // Java string concatenation builds the tooltip, so a null entryText produces the text View
    // report followed by null.
    JRDesignExpression detailBand0_1HyperlinkTooltipExpression = new JRDesignExpression();
    detailBand0_1HyperlinkTooltipExpression.setId(18);
    detailBand0_1HyperlinkTooltipExpression.setText("\"View report \" + $F{entryText}");
    detailBand0_1.setHyperlinkTooltipExpression(detailBand0_1HyperlinkTooltipExpression);

    detailBand0.addElement(detailBand0_1);
    // Right-aligned dots fill the space from x 306 to 487, ending just before the page number at x
    // 493, so the leader runs up to the number.
    JRDesignStaticText detailBand0_2 = new JRDesignStaticText(jasperDesign);
    detailBand0_2.setPositionType(PositionTypeEnum.FLOAT);
    detailBand0_2.setX(306);
    detailBand0_2.setY(29);
    detailBand0_2.setWidth(181);
    detailBand0_2.setHeight(15);
    detailBand0_2.setRemoveLineWhenBlank(true);
    detailBand0_2.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
    detailBand0_2.setText(".   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   ");
    detailBand0.addElement(detailBand0_2);

    // A 30-wide right-aligned field ending at 523; the same pageIndex value is both displayed here
    // and used as this field's link target.
    JRDesignTextField detailBand0_3 = new JRDesignTextField(jasperDesign);
    detailBand0_3.setStretchWithOverflow(true);
    detailBand0_3.setLinkType("LocalPage");

    detailBand0_3.setStyle(defaultStyle);
    detailBand0_3.setPositionType(PositionTypeEnum.FLOAT);
    detailBand0_3.setX(493);
    detailBand0_3.setY(29);
    detailBand0_3.setWidth(30);
    detailBand0_3.setHeight(15);
    detailBand0_3.setRemoveLineWhenBlank(true);
    detailBand0_3.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);

    JRDesignExpression detailBand0_3Expression = new JRDesignExpression();
    detailBand0_3Expression.setId(19);
    detailBand0_3Expression.setText("$F{pageIndex}");
    detailBand0_3.setExpression(detailBand0_3Expression);

    JRDesignExpression detailBand0_3HyperlinkPageExpression = new JRDesignExpression();
    detailBand0_3HyperlinkPageExpression.setId(20);
    detailBand0_3HyperlinkPageExpression.setText("$F{pageIndex}");
    detailBand0_3.setHyperlinkPageExpression(detailBand0_3HyperlinkPageExpression);

    detailBand0.addElement(detailBand0_3);
    ((JRDesignSection) jasperDesign.getDetailSection()).getBandsList().add(0, detailBand0);

    return jasperDesign;
  }

  /**
   * Mirrors the portrait layout on a 792 by 595 page. Wider fields reach the 752 column width, and
   * all label and value pairs share a single row at y 70. The expression ids and field names match
   * the portrait version, so the dataset from create serves both.
   */
  public JasperDesign createLandscape(JasperDesign jasperDesign) throws JRException {
    jasperDesign.setPageWidth(792);
    jasperDesign.setPageHeight(595);
    // Only landscape sets the orientation property; portrait relies on the page size alone.
    jasperDesign.setOrientation(orientation);
    jasperDesign.setWhenNoDataType(WhenNoDataTypeEnum.ALL_SECTIONS_NO_DETAIL);
    // 792 minus 20 left minus 20 right gives 752. The header rule and heading below span that full
    // width.
    jasperDesign.setColumnWidth(752);
    jasperDesign.setColumnSpacing(0);
    jasperDesign.setLeftMargin(20);
    jasperDesign.setRightMargin(20);
    jasperDesign.setTopMargin(20);
    jasperDesign.setBottomMargin(30);
    // These ireport properties differ from the portrait values but, like them, only affect a
    // design tool.
    jasperDesign.setProperty("ireport.zoom", "1.0");
    jasperDesign.setProperty("ireport.x", "0");
    jasperDesign.setProperty("ireport.y", "0");

    JRDesignBand titleBand = new JRDesignBand();
    // 100 units high: the lowest elements start at y 70 and are 20 high, ending at 90.
    titleBand.setHeight(100);

    JRDesignStaticText titleBand_0 = new JRDesignStaticText(jasperDesign);
    titleBand_0.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_0.setX(0);
    titleBand_0.setY(1);
    titleBand_0.setWidth(200);
    titleBand_0.setHeight(8);
    titleBand_0.setForecolor(new Color(0xFF, 0xFF, 0xFF));
    titleBand_0.setHorizontalAlignment(HorizontalAlignEnum.JUSTIFIED);
    titleBand_0.setFontSize(5);
    titleBand_0.setText("HIDDEN TEXT TO MARK THE BEGINNING OF THE TABEL OF CONTENTS");
    titleBand.addElement(titleBand_0);
    JRDesignTextField titleBand_1 = new JRDesignTextField(jasperDesign);
    titleBand_1.setBold(true);
    titleBand_1.setBlankWhenNull(true);

    titleBand_1.setStyle(defaultStyle);
    titleBand_1.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_1.setMode(ModeEnum.OPAQUE);
    titleBand_1.setX(251);
    titleBand_1.setY(9);
    // 251 plus 501 is 752; the subtitle at 327 plus 425 and the collected value at 604 plus 148
    // also end at 752.
    titleBand_1.setWidth(501);
    titleBand_1.setHeight(30);
    titleBand_1.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
    titleBand_1.setFontSize(16);
    titleBand_1.setBold(true);
    titleBand_1.setItalic(false);

    JRDesignExpression titleBand_1Expression = new JRDesignExpression();
    titleBand_1Expression.setId(8);
    titleBand_1Expression.setText("$P{ReportTitle}");
    titleBand_1.setExpression(titleBand_1Expression);
    titleBand.addElement(titleBand_1);
    JRDesignTextField titleBand_2 = new JRDesignTextField(jasperDesign);
    titleBand_2.setBold(true);

    titleBand_2.setStyle(defaultStyle);
    titleBand_2.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_2.setX(327);
    titleBand_2.setY(40);
    titleBand_2.setWidth(425);
    titleBand_2.setHeight(30);
    titleBand_2.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
    titleBand_2.setFontSize(12);
    titleBand_2.setBold(true);

    JRDesignExpression titleBand_2Expression = new JRDesignExpression();
    titleBand_2Expression.setId(9);
    titleBand_2Expression.setText("$P{SubTitle}");
    titleBand_2.setExpression(titleBand_2Expression);
    titleBand.addElement(titleBand_2);

    JRDesignTextField titleBand_3 = new JRDesignTextField(jasperDesign);
    titleBand_3.setStyle(defaultStyle);
    titleBand_3.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_3.setX(604);
    titleBand_3.setY(70);
    titleBand_3.setWidth(148);
    titleBand_3.setHeight(20);
    titleBand_3.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
    titleBand_3.setFontSize(10);

    JRDesignExpression titleBand_3Expression = new JRDesignExpression();
    titleBand_3Expression.setId(10);
    titleBand_3Expression.setText("$P{CollectedTitle}");
    titleBand_3.setExpression(titleBand_3Expression);
    titleBand.addElement(titleBand_3);
    JRDesignTextField titleBand_4 = new JRDesignTextField(jasperDesign);
    titleBand_4.setStyle(defaultStyle);
    titleBand_4.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_4.setX(56);
    titleBand_4.setY(70);
    titleBand_4.setWidth(139);
    titleBand_4.setHeight(20);
    titleBand_4.setFontSize(10);

    JRDesignExpression titleBand_4Expression = new JRDesignExpression();
    titleBand_4Expression.setId(11);
    titleBand_4Expression.setText("$P{UserTitle}");
    titleBand_4.setExpression(titleBand_4Expression);
    titleBand.addElement(titleBand_4);
    JRDesignTextField titleBand_5 = new JRDesignTextField(jasperDesign);
    titleBand_5.setStyle(defaultStyle);
    titleBand_5.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    // In this layout RunTitle sits in the same row as the other values, between the user value at
    // x 56 and the collected label at x 541.
    titleBand_5.setX(261);
    titleBand_5.setY(70);
    titleBand_5.setWidth(178);
    titleBand_5.setHeight(20);
    titleBand_5.setFontSize(10);

    JRDesignExpression titleBand_5Expression = new JRDesignExpression();
    titleBand_5Expression.setId(12);
    titleBand_5Expression.setText("$P{RunTitle}");
    titleBand_5.setExpression(titleBand_5Expression);
    titleBand.addElement(titleBand_5);

    // As in portrait, the image is loaded regardless of doShowBranding, and the same 182 by 54
    // placeholder replaces it when branding is off or loading failed.
    JRDesignImage titleImage = initReportImage(jasperDesign);
    if (!doShowBranding || (titleImage == null)) {
      titleImage = new JRDesignImage(jasperDesign);
      titleImage.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
      titleImage.setX(18);
      titleImage.setY(9);
      titleImage.setWidth(182);
      titleImage.setHeight(54);
    }
    titleBand.addElement(titleImage);

    // Label positions are chosen to precede their values in the single row: 225 for RunTitle at
    // 261, 541 for CollectedTitle at 604, and 0 for UserTitle at 56.
    String runAt = OWMSGQuery.fetchMessage("RPT_REPORT", 425L);
    JRDesignStaticText titleBand_7 = new JRDesignStaticText(jasperDesign);
    titleBand_7.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_7.setX(225);
    titleBand_7.setY(70);
    titleBand_7.setWidth(48);
    titleBand_7.setHeight(20);
    titleBand_7.setFontSize(10);
    titleBand_7.setText(runAt + ": ");
    titleBand.addElement(titleBand_7);
    
    String collectedOn = OWMSGQuery.fetchMessage("RPT_REPORT", 426L);
    JRDesignStaticText titleBand_8 = new JRDesignStaticText(jasperDesign);
    titleBand_8.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_8.setX(541);
    titleBand_8.setY(70);
    titleBand_8.setWidth(79);
    titleBand_8.setHeight(20);
    titleBand_8.setFontSize(10);
    titleBand_8.setText(collectedOn + ": ");
    titleBand.addElement(titleBand_8);

    String createdBy = OWMSGQuery.fetchMessage("RPT_REPORT", 424L);
    JRDesignStaticText titleBand_9 = new JRDesignStaticText(jasperDesign);
    titleBand_9.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    titleBand_9.setX(0);
    titleBand_9.setY(70);
    titleBand_9.setWidth(75);
    titleBand_9.setHeight(20);
    titleBand_9.setFontSize(10);
    titleBand_9.setText(createdBy + ": ");
    titleBand.addElement(titleBand_9);
    jasperDesign.setTitle(titleBand);
    JRDesignBand pageHeaderBand = new JRDesignBand();
    pageHeaderBand.setHeight(30);
    JRDesignLine pageHeaderBand_0 = new JRDesignLine(jasperDesign);
    pageHeaderBand_0.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
    pageHeaderBand_0.setX(0);
    pageHeaderBand_0.setY(3);
    pageHeaderBand_0.setWidth(752);
    pageHeaderBand_0.setHeight(1);
    pageHeaderBand.addElement(pageHeaderBand_0);
    JRDesignTextField pageHeaderBand_1 = new JRDesignTextField(jasperDesign);
    pageHeaderBand_1.setBold(true);

    pageHeaderBand_1.setStyle(defaultStyle);
    pageHeaderBand_1.setPositionType(PositionTypeEnum.FLOAT);
    pageHeaderBand_1.setX(0);
    pageHeaderBand_1.setY(10);
    pageHeaderBand_1.setWidth(752);
    pageHeaderBand_1.setHeight(20);
    pageHeaderBand_1.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
    pageHeaderBand_1.setFontSize(14);
    pageHeaderBand_1.setBold(true);

    JRDesignExpression pageHeaderBand_1Expression = new JRDesignExpression();
    pageHeaderBand_1Expression.setId(13);
    pageHeaderBand_1Expression.setText("$P{HeaderContents}");
    pageHeaderBand_1.setExpression(pageHeaderBand_1Expression);
    pageHeaderBand.addElement(pageHeaderBand_1);
    jasperDesign.setPageHeader(pageHeaderBand);

    JRDesignBand detailBand0 = new JRDesignBand();
    detailBand0.setHeight(65);
    JRDesignTextField detailBand0_0 = new JRDesignTextField(jasperDesign);
    detailBand0_0.setStretchWithOverflow(true);
    detailBand0_0.setLinkType("LocalPage");

    detailBand0_0.setStyle(defaultStyle);
    detailBand0_0.setPositionType(PositionTypeEnum.FLOAT);
    detailBand0_0.setX(45);
    detailBand0_0.setY(13);
    // Wider than in portrait (651 against 478), but the reference field below keeps the same 298
    // width.
    detailBand0_0.setWidth(651);
    detailBand0_0.setHeight(15);
    detailBand0_0.setRemoveLineWhenBlank(true);

    JRDesignExpression detailBand0_0Expression = new JRDesignExpression();
    detailBand0_0Expression.setId(14);
    detailBand0_0Expression.setText("$F{entryText}");
    detailBand0_0.setExpression(detailBand0_0Expression);

    JRDesignExpression detailBand0_0HyperlinkPageExpression = new JRDesignExpression();
    detailBand0_0HyperlinkPageExpression.setId(15);
    detailBand0_0HyperlinkPageExpression.setText("$F{pageIndex}");
    detailBand0_0.setHyperlinkPageExpression(detailBand0_0HyperlinkPageExpression);

    detailBand0.addElement(detailBand0_0);
    JRDesignTextField detailBand0_1 = new JRDesignTextField(jasperDesign);
    detailBand0_1.setStretchWithOverflow(true);
    detailBand0_1.setLinkType("LocalPage");

    detailBand0_1.setStyle(defaultStyle);
    detailBand0_1.setPositionType(PositionTypeEnum.FLOAT);
    detailBand0_1.setX(75);
    detailBand0_1.setY(29);
    detailBand0_1.setWidth(298);
    detailBand0_1.setHeight(15);
    detailBand0_1.setRemoveLineWhenBlank(true);
    detailBand0_1.setFontSize(10);

    JRDesignExpression detailBand0_1Expression = new JRDesignExpression();
    detailBand0_1Expression.setId(16);
    detailBand0_1Expression.setText("$F{reference}");
    detailBand0_1.setExpression(detailBand0_1Expression);

    JRDesignExpression detailBand0_1HyperlinkPageExpression = new JRDesignExpression();
    detailBand0_1HyperlinkPageExpression.setId(17);
    detailBand0_1HyperlinkPageExpression.setText("$F{pageIndex}");
    detailBand0_1.setHyperlinkPageExpression(detailBand0_1HyperlinkPageExpression);

    JRDesignExpression detailBand0_1HyperlinkTooltipExpression = new JRDesignExpression();
    detailBand0_1HyperlinkTooltipExpression.setId(18);
    detailBand0_1HyperlinkTooltipExpression.setText("\"View report \" + $F{entryText}");
    detailBand0_1.setHyperlinkTooltipExpression(detailBand0_1HyperlinkTooltipExpression);

    detailBand0.addElement(detailBand0_1);
    JRDesignStaticText detailBand0_2 = new JRDesignStaticText(jasperDesign);
    detailBand0_2.setPositionType(PositionTypeEnum.FLOAT);
    // The dots span from 261 to 696 and the page number starts at 711, keeping the same small gap
    // before the number as in portrait.
    detailBand0_2.setX(261);
    detailBand0_2.setY(29);
    detailBand0_2.setWidth(435);
    detailBand0_2.setHeight(15);
    detailBand0_2.setRemoveLineWhenBlank(true);
    detailBand0_2.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
    detailBand0_2.setText(".   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   ");
    detailBand0.addElement(detailBand0_2);

    JRDesignTextField detailBand0_3 = new JRDesignTextField(jasperDesign);
    detailBand0_3.setStretchWithOverflow(true);
    detailBand0_3.setLinkType("LocalPage");

    detailBand0_3.setStyle(defaultStyle);
    detailBand0_3.setPositionType(PositionTypeEnum.FLOAT);
    detailBand0_3.setX(711);
    detailBand0_3.setY(29);
    detailBand0_3.setWidth(30);
    detailBand0_3.setHeight(15);
    detailBand0_3.setRemoveLineWhenBlank(true);
    detailBand0_3.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);

    JRDesignExpression detailBand0_3Expression = new JRDesignExpression();
    detailBand0_3Expression.setId(19);
    detailBand0_3Expression.setText("$F{pageIndex}");
    detailBand0_3.setExpression(detailBand0_3Expression);

    JRDesignExpression detailBand0_3HyperlinkPageExpression = new JRDesignExpression();
    detailBand0_3HyperlinkPageExpression.setId(20);
    detailBand0_3HyperlinkPageExpression.setText("$F{pageIndex}");
    detailBand0_3.setHyperlinkPageExpression(detailBand0_3HyperlinkPageExpression);

    detailBand0.addElement(detailBand0_3);
    ((JRDesignSection) jasperDesign.getDetailSection()).getBandsList().add(0, detailBand0);

    return jasperDesign;
  }

  /**
   * Builds, compiles and fills the report, then returns its pages. On a JRException the error is
   * logged and an empty list is returned, so callers cannot tell a failure from a fill with no
   * pages; other runtime exceptions propagate.
   */
  public List<JRPrintPage> getPages() {
    List<JRPrintPage> pages = new ArrayList<JRPrintPage>();
    if (LOG.isDebugEnabled()) LOG.debug("\nCreating PDF................");
    try {
      JasperDesign currentDesign = create();
      // Sets the same no-data mode that both layout methods already set.
      currentDesign.setWhenNoDataType(WhenNoDataTypeEnum.ALL_SECTIONS_NO_DETAIL);
      // Compilation checks every $P and $F reference against the names declared in create, and
      // fails here if a layout uses an undeclared name.
      JasperReport tocReport = JasperCompileManager.compileReport(currentDesign);
      if (LOG.isDebugEnabled()) LOG.debug("Created JasperReport........");

      // The entry data source is passed both here as the main source and inside the parameter map
      // under TocReport.
      JasperPrint tocPrint = JasperFillManager.fillReport(tocReport, tocParameters, ds);
      if (LOG.isDebugEnabled()) LOG.debug("Created JasperPrint.........");
      // Returns the list held by the JasperPrint itself, which replaces the empty list created
      // above.
      if (tocPrint != null) pages = tocPrint.getPages();

    } catch (JRException e) {
      LOG.error("Error creating PDF: " + e.getMessage());
      e.printStackTrace();
    }
    return pages;
  }

}
