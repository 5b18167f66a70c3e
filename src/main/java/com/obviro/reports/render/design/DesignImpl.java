/*
 * Builds a JasperReports design in code from added columns, optional groups, title data, a
 * branding image, charts and sub reports, then compiles, fills and shows, prints or exports it.
 * initialize sets the temp paths, a random report name, the title parameters and branding, and
 * creates a fresh JasperDesign. Callers then add columns, groups, styles, charts and flags, and
 * the first initializeLayout call turns that state into bands. The show, create, print and export
 * methods each call initializeLayout, then fill with the shared parameters map and data source;
 * the title, logo and chart builders put into that map the values their $P{...} expressions read.
 * Sub reports are merged page by page only by populateReport.
 */
package com.obviro.reports.render.design;

import com.obviro.common.binder.Factory;
import com.obviro.core.image.IImageResolver;
import com.obviro.core.message.OWMSGQuery;
import com.obviro.reports.api.IReportDataProvider;
import com.obviro.reports.api.IReportDesign;
import com.obviro.reports.api.IReportTitle;
import com.obviro.reports.api.RCReportExpression;
import com.obviro.reports.api.RCReportGroup;
import com.obviro.reports.api.RCReportStyle;
import com.obviro.reports.api.RCReportTitle;
import com.obviro.reports.api.ReportColumn;
import com.obviro.reports.api.ReportDataSource;
import com.obviro.reports.api.chart.IRCBaseChart;
import com.obviro.reports.api.exceptions.ReportException;
import com.obviro.reports.api.exceptions.ReportValidationException;
import com.obviro.reports.api.export.ReportExporter;
import com.obviro.reports.api.export.ReportPrinter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRImageRenderer;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.Renderable;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JRValidationFault;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.LineStyleEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;
import net.sf.jasperreports.renderers.JCommonDrawableRenderer;
import net.sf.jasperreports.view.JasperDesignViewer;
import net.sf.jasperreports.view.JasperViewer;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;

/**
 * Layout state is set by the setters and read once: the first initializeLayout call that finds a
 * data source builds every band, and later calls change nothing. Setters that shape bands must
 * therefore come before the first layout, show, create, print or export call.
 */
public class DesignImpl implements IReportDesign {

	private static final long	serialVersionUID		= -5855715203041719749L;

	private static Logger		log4j					= Logger.getLogger(DesignImpl.class);

	/**
	 * Pattern for the run dates and the data-collected date: short day name, day, short month
	 * name, four-digit year and 24-hour time. Each SimpleDateFormat here is built without a
	 * locale, so the default locale names the days and months.
	 */
	private static final String	DATE_FORMAT				= "EEE, d MMM yyyy HH:mm:ss";

	/**
	 * Replaced by each initialize call, which drops any group, variable or style added to the
	 * earlier design. It stays null after the default constructor until initialize runs.
	 */
	private JasperDesign		jasperDesign			= null;

	/**
	 * Wraps the caller's provider. initializeLayout throws when it is null, and every fill passes
	 * it as the JRDataSource.
	 */
	private ReportDataSource	dataSource				= null;

	private String				title					= null;

	private String				subTitle				= null;

	/**
	 * Last filled result. When this design is a sub report, a parent's populateReport reuses this
	 * value instead of filling the design again.
	 */
	private JasperPrint			jasperPrint				= null;

	/**
	 * charts keyed by the report parameter name they are bound to
	 */
	private Map<String, IRCBaseChart> chartImages 	= null;

	private boolean				forcePageBreak			= true;

	/**
	 * Starts true, and addSubReport sets it true again, so exportReport fills through
	 * populateReport, which merges the sub reports.
	 */
	private boolean				isReportCollection		= true;

	/**
	 * When true, initializeLayout builds no title, page header or footer, column header texts,
	 * detail line, summary or last-page footer. Fields, details and group content are still built.
	 */
	private boolean				dataOnly				= false;

	/**
	 * When true, addDetailInGroup treats the first group as matching every column, and
	 * isSingleGroupedAttribute may switch to the one-row-per-group layout.
	 */
	private boolean				groupOnFirstAttr		= false;

	/**
	 * PDF font names that newFontStyle picks for bold, bold-italic and italic text under an
	 * English default locale. The last-page footer also uses the bold one.
	 */
	private static String		BOLD_FONT				= "Helvetica-Bold";

	private static String		BOLD_ITALIC_FONT		= "Helvetica-BoldOblique";

	private static String		ITALIC_FONT				= "Helvetica-Oblique";

	/**
	 * Title and subtitle styles come from setFieldStyle, or from the default style when still null
	 * at layout time. dateTitleFontStyle falls back in initPageHeader to the subtitle style, then
	 * to the title style.
	 */
	private JRDesignStyle		titleFontStyle			= null;

	private JRDesignStyle		subTitleFontStyle		= null;

	private JRDesignStyle		dateTitleFontStyle		= null;

	/**
	 * Column header band, created by the first addColumnHeader call and set as the design's column
	 * header.
	 */
	private JRDesignBand		columnBand				= null;

	/**
	 * Created by the first addDetail or createDetailLine call. It is added to the detail section
	 * near the end of initializeLayout, once every element is in it.
	 */
	private JRDesignBand		detailBand				= null;

	/**
	 * Reset to null by initializeLayout, and set as the summary only when not null.
	 */
	private JRDesignBand		summaryBand				= null;

	/**
	 * One footer band per entry of groups, built in initializeLayout in the same order. Index i of
	 * gFooterBands, gHeaderBands, groups and reportGroups therefore refers to one group.
	 * setReportGroup keeps reportGroups aligned by undoing its add when the design refuses the
	 * group.
	 */
	private List<JRDesignBand>	gFooterBands			= null;

	private List<JRDesignBand>	gHeaderBands			= null;

	/**
	 * Left indent of the first column and the gap left after each column. The detail and group
	 * lines subtract both from columnStartPoint to get the width they cover.
	 */
	private int					DEFAULT_START_INDENT	= 10;
	private int					DEFAULT_COL_WIDTH_SPACING= 10;
	
	/**
	 * Running x position of the next column. Each laid-out column advances it by its width plus
	 * 10, so a column of width 100 starting at 10 moves it to 120.
	 */
	private int					columnStartPoint		= DEFAULT_START_INDENT;

	/**
	 * Values handed to every fill: the title, the logo and chart renderers, and the title texts,
	 * each under the name its design parameter or expression uses. addParameters merges caller
	 * values into it.
	 */
	private Map<String, Object>	parameters				= new HashMap<String, Object>();

	// Hold our column positions
	// 
	private Vector<Integer>		columnStartPoints		= null;

	/**
	 * Temp directory under the home system property, ending in a separator so that a file name can
	 * be appended. JasperReports compiles there, and createHTML writes its .jasper file there.
	 */
	private String				tmpPath					= null;

	/**
	 * Path returned by the last exportReport call; getExportedPath reads it.
	 */
	private String				exportPath 				= null;
	
	/**
	 * Random name given to the design and to createHTML's compiled file. A table of contents also
	 * takes the design's name.
	 */
	private String				reportName				= null;

	/**
	 * Set by initBranding when a branding property is found, and by setBrandingImage. When true
	 * and the report type is not 3, the title and subtitle start at or just after imageWidth,
	 * leaving room for the logo.
	 */
	private boolean				doShowBrandingImage		= false;

	/**
	 * Enables a grey rule over the detail row and along each group header, except in data-only and
	 * single-group layouts.
	 */
	private boolean				showDetailLine			= false;

	/**
	 * Image identifier handed to the image resolver. initReportImage also tries it as a file path,
	 * and as the name of a cached .gif in the temp directory.
	 */
	private String				brandingImageBlob		= null;

	/**
	 * -1 builds neither band, 1 builds the page header, 2 the page footer and 3 both, all through
	 * initPageHeader.
	 */
	private int					pageHeaderPosition		= -1;

	/**
	 * Copied from initializeLayout's argument before any band is built. A value of 3 changes the
	 * title, page header and column positions. A value of 4, together with htmlReportType 2,
	 * limits the column header to the first page.
	 */
	private int					reportType				= -1;

	/**
	 * Portrait pages are 595 by 802 and landscape pages 792 by 595. setOrientation switches
	 * between them, and the first sub report's design overrides them during layout.
	 */
	private OrientationEnum		reportOrientation		= OrientationEnum.PORTRAIT;

	private int					reportPageWidth			= 595;

	private int					reportPageHeight		= 802;

	/**
	 * Width kept free left of the title for the branding image; the logo itself is 150 wide at x
	 * 5.
	 */
	private int					imageWidth				= 180;

	/**
	 * Date shown in the page header and footer, taken when initialize ran.
	 */
	private Date				reportRunDate			= null;

	/**
	 * When null, the title or subtitle text is centred; otherwise its colours and alignment code
	 * come from the style.
	 */
	private RCReportStyle			titleStyle				= null;

	private RCReportStyle			subTitleStyle			= null;

	/**
	 * Caller's groups in the order added. The list runs parallel to groups: index i of one matches
	 * index i of the other.
	 */
	private List<RCReportGroup>	reportGroups 			= null;

	private List<JRDesignGroup>	groups 					= null;

	/**
	 * Columns in display order. initialize replaces the vector with an empty one, and it is null
	 * until then.
	 */
	private Vector<ReportColumn>	columnSet				= null;

	/**
	 * Adds the row-count footer on the last page, except in data-only and single-group layouts.
	 */
	private boolean				doShowLastPageFooter	= false;

	// the type of HTML report to create
	// set at the beginning of the createHTML() call
	private int					htmlReportType			= 1;

	/**
	 * When true, initColumns ignores each column's width and shares the printable width evenly
	 * between the columns.
	 */
	private boolean				rowSplit				= false;

	/**
	 * Title, subtitle, user, data-collected date and filter summary for the title band. initialize
	 * creates one when none is set, and setReportTitleParams ignores a null argument.
	 */
	private IReportTitle 		titleParams				= null;

	/**
	 * Built with the instance, so the language it reads is the default locale at construction
	 * time.
	 */
	private UnicodeFontFactory	fontFactory 			= new UnicodeFontFactory();

	/**
	 * Appended to every style name this class builds so that no two styles share a name, since a
	 * JasperDesign refuses a second style under an existing name.
	 */
	private int 				fontStyleCounter 		= 0;
	
	private String				genericCopyright		= null;

	private boolean 			isCopyrightImplemented 	= false;
	
	/**
	 * Set by the first initializeLayout call that gets past the data-source check; later calls
	 * return at once.
	 */
	private boolean 			isLayoutInitialized;
	
	/**
	 * Designs whose filled pages replace this design's own pages in populateReport.
	 */
	List<IReportDesign> subReports;
	
	/**
	 * Table of contents, built on the first entry while showDetails is on.
	 */
	private TableOfContentsDesign tocDesign;
	
	/**
	 * Set when initColumnsForSingleGroup lays out the one-row-per-group form. The detail line,
	 * summary and last-page footer are then left out.
	 */
	private boolean isSingleColumnGroup = false;
	
	/**
	 * Set by initialize and refreshed by initTitleRunDate; handed to a table of contents.
	 */
	private Date				runDate;
	
	/**
	 * When true, populateReport reserves page 1 for a table of contents and adds an entry for each
	 * sub report that has title data.
	 */
	private boolean 			showDetails;

	private Integer				version					=0;
	
	/**
	 * Default Constructor
	 */
	public DesignImpl() {

	}

	/**
	 * Constructor
	 * 
	 * @param pReportName
	 * @param pTitle
	 */
	public DesignImpl(String pReportName, String pTitle) {
		// Delegates with no data provider, so setDataSource must supply one before any layout
		// call.
		this(pReportName, pTitle, null);
	}

	/**
	 * Constructor
	 * 
	 * @param pReportName
	 * @param pTitle
	 * @param pDataSource
	 */
	public DesignImpl(String pReportName, String pTitle, IReportDataProvider pDataSource) {
		this(pReportName, pTitle, pDataSource, null);
	}

	/**
	 * Constructor
	 * 
	 * @param pReportName
	 * @param pTitle
	 * @param pDataSource
	 * @param pSubTitle
	 */
	public DesignImpl(String pReportName, String pTitle, IReportDataProvider pDataSource, String pSubTitle) {
		// Uses seed offset 0; callers can call initialize directly with another offset.
		initialize(pReportName, pTitle, pDataSource, pSubTitle, 0);
	}

	/**
	 * Initializer
	 * 
	 * @param pReportName
	 * @param pTitle
	 * @param pDataSource
	 * @param pSubTitle
	 */
	public void initialize(String pReportName,
			String pTitle,
			IReportDataProvider pDataSource,
			String pSubTitle,
			int pSeedOffset) {
		// The temp path ends with a separator because createHTML appends reportName plus ".jasper"
		// to it.
		tmpPath = System.getProperty("oware.home") + File.separator
				+ "temp" + File.separator
				+ "jasperreports" + File.separator;

		// Creates the temp directory and any missing parents.
		initPath(tmpPath);
		
		// Combines the nanosecond time and the caller's offset so designs built in the same
		// millisecond still get different names. The name also names the compiled .jasper file in
		// createHTML.
		reportName = "ReportLayout_" + new Random(System.nanoTime() + pSeedOffset).nextInt(Integer.MAX_VALUE);

		// A null provider keeps whatever dataSource already held, so calling initialize again
		// without one reuses the earlier source.
		if (pDataSource != null) {

			dataSource = new ReportDataSource(pDataSource);

		}

		this.subTitle = pSubTitle;

		title = pTitle;

		// Entry for a parameter named "Title". JasperReports ignores map entries that match no
		// declared parameter.
		parameters.put("Title", pTitle);

		runDate = new Date();
		
		// A title object set earlier keeps its other values and only takes the new title and
		// subtitle. It must be an RCReportTitle for these casts to hold.
		if(titleParams != null) {
			((RCReportTitle)titleParams).setTitle(title);
			((RCReportTitle)titleParams).setSubtitle(subTitle);
		}else {
			// The new title object shares the date stored in runDate.
			titleParams = new RCReportTitle(pTitle, pSubTitle, null, null, runDate);
		}

		// Jasper expects these system properties as strings
		System.setProperty("jasper.reports.compile.temp", tmpPath);

		if (log4j.isDebugEnabled()) {
			// Keeps the generated Java source of compiled reports next to the temp files while
			// debug logging is on.
			System.setProperty("jasper.reports.compile.keep.java.file", "true");
		}

		// Fixed date for the page header. initTitleRunDate takes its own, newer time for the
		// title.
		reportRunDate = new Date();

		// Drops columns added before this call, so initialize must come before addColumn.
		columnSet = new Vector<ReportColumn>();

		// Initialize Branding
		//
		initBranding();

		// A fresh design, so groups from setReportGroup and styles from setFieldStyle must be
		// added after initialize.
		jasperDesign = new JasperDesign();

	}

	/**
	 * Initializing the branding image
	 */
	private void initBranding() {
		
		// Assumed on, then cleared at the end of the lookup chain if no property gives a non-empty
		// value.
		doShowBrandingImage = true;

		brandingImageBlob = System
									.getProperty("redcell.report.branding.image");

		// Tries the report branding property first, then the frame image property, then the
		// framework image property. An empty value counts as unset at each step.
		if ((brandingImageBlob == null)
			|| (brandingImageBlob.length() == 0)) {
			brandingImageBlob = System.getProperty("redcell.sysframeimage");
			if (log4j.isDebugEnabled()) {
				log4j.debug("redcell.sysframeimage --> brandingImageBlob: "
					+ brandingImageBlob);
			}
		} else {

			if (log4j.isDebugEnabled()) {
				log4j.debug("redcell.report.branding.image --> brandingImageBlob: "
					+ brandingImageBlob);
			}

		}

		if ((brandingImageBlob == null)
			|| (brandingImageBlob.length() == 0)) {
			brandingImageBlob = System.getProperty("redcell.frameworkimage");
			if (log4j.isDebugEnabled()) {
				log4j.debug("redcell.frameworkimage --> brandingImageBlob: "
					+ brandingImageBlob);
			}
			if ((brandingImageBlob == null)
				|| (brandingImageBlob.length() == 0)) {
				doShowBrandingImage = false;
				if (log4j.isDebugEnabled()) {
					log4j
						.debug("no branding image to show on report.");
				}
			}
		}
		
		// copyright message is being set here
		//
		String _msgCat = "RC_REPORTS_COPYRIGHT";
		int _messageNumber = 1;
		genericCopyright = OWMSGQuery.fetchMessage(_msgCat,
													_messageNumber);
		
		if(log4j.isDebugEnabled()){		
			log4j.debug("genericCopyright = " + genericCopyright);
		}	
		
		if(genericCopyright != null 
				&& genericCopyright.trim().length() != 0
				&& !genericCopyright.startsWith("Message Not Found:")){
			isCopyrightImplemented = true;
		}else{
			isCopyrightImplemented = false;
		}
		
		if(log4j.isDebugEnabled()){		
			log4j.debug("isCopyrightImplemented = " + isCopyrightImplemented );
		}		
	}

	/**
	 * Sets whether a page break is forced
	 * 
	 * @param pForcePageBreak
	 *            (<code>true</code> to force a page break <code>false</code>
	 *            otherwise)
	 */
	public void setForcePageBreak(boolean pForcePageBreak) {

		forcePageBreak = pForcePageBreak;

	}

	/**
	 * Adds a group to the report design
	 * 
	 * @param pGroup
	 *            (the group to add)
	 */
	public void setReportGroup(RCReportGroup pGroup) {

		// Both lists are created lazily on the first group.
		if (groups == null) {
			groups = Lists.newArrayList();
		}

		if (reportGroups == null) {
			reportGroups = Lists.newArrayList();
		}

		reportGroups.add(pGroup);

		// The expression is just the group's field. It serves as both the variable's expression
		// and the group's break expression, so a new group starts whenever that field's value
		// changes between rows.
		JRDesignExpression expression2 = new JRDesignExpression();

		expression2.addFieldChunk(pGroup.getFieldName());

		// A variable named after the field, never reset and typed String, so it holds the field's
		// current value.
		JRDesignVariable groupingVar = new JRDesignVariable();

		groupingVar.setName(pGroup.getFieldName());

		groupingVar.setResetType(ResetTypeEnum.NONE);

		groupingVar.setExpression(expression2);

		groupingVar.setValueClass(String.class);

		JRDesignGroup group = new JRDesignGroup();

		// Group names get "Group" appended. A second group with the same name makes addGroup
		// throw, and that group is dropped.
		group.setName(pGroup.getGroupName() + "Group");

		group.setStartNewColumn(false);

		group.setStartNewPage(false);

		group.setKeepTogether(false);

		// The header is reprinted at the top of each page, and a new group starts on a new page
		// when less than 30 points are left.
		group.setReprintHeaderOnEachPage(true);

		group.setMinHeightToStartNewPage(30);

		group.setExpression(expression2);

		// Must run before initializeLayout, which creates header and footer bands only for groups
		// already listed.
		try {
			jasperDesign.addVariable(groupingVar);
			jasperDesign.addGroup(group);
		} catch (JRException e) {
			e.printStackTrace();
			// The design refused the group, so it gets no bands either.
			reportGroups.remove(reportGroups.size() - 1);
			return;
		}

		// Added to groups only after the design accepted it, which keeps groups and reportGroups
		// the same length.
		groups.add(group);

	}

	/**
	 * Sets The position of the page header (on each page)
	 * 
	 * @param pPageHeaderPosition
	 *            (the position of the page header)
	 */
	public void setPageHeaderPosition(int pPageHeaderPosition) {

		pageHeaderPosition = pPageHeaderPosition;

	}

	/**
	 * Sets the branding image to use at the top left of the report title
	 * 
	 * @param pImageResource
	 *            (the branding image to use in the report)
	 */
	public void setBrandingImage(String pImageResource) {

		brandingImageBlob = pImageResource;

		doShowBrandingImage = true;

	}

	/**
	 * Sets the data provider of the report
	 * 
	 * @param pDataSource
	 *            (the data provider, or null to clear it)
	 */
	public void setDataSource(IReportDataProvider pDataSource) {

		if (pDataSource != null) {

			dataSource = new ReportDataSource(pDataSource);

		} else {

			dataSource = null;

		}

	}

	/**
	 * Sets the orientation of the report
	 * 
	 * @param pIsLandscape
	 *            (<code>true</code> to set the report to landscape)
	 */
	public void setOrientation(boolean pIsLandscape) {

		if (pIsLandscape) {

			reportOrientation = OrientationEnum.LANDSCAPE;

			if (log4j.isDebugEnabled()) {

				log4j.debug("JRReport.ORIENTATION_LANDSCAPE");

			}

			// 72 DPI * 11 inches
			reportPageWidth = 792;

			reportPageHeight = 595;

		} else {

			reportOrientation = OrientationEnum.PORTRAIT;

			reportPageWidth = 595;

			reportPageHeight = 802;

		}

		// Updates an existing design at once. initializeLayout sets these three values again from
		// the fields at its end.
		if (jasperDesign != null) {

			jasperDesign.setOrientation(reportOrientation);

			jasperDesign.setPageHeight(reportPageHeight);

			jasperDesign.setPageWidth(reportPageWidth);

		}

	}

	/**
	 * Sets the default style to use when creating the particular field type
	 * 
	 * @param pFieldType
	 *            (1 = title, 2 = date title, 3 = subtitle)
	 * @param pStyle
	 *            (the style to use for this field, use null for default style)
	 */
	public void setFieldStyle(int pFieldType, RCReportStyle pStyle) {

		JRDesignStyle _fontStyle = null;

		String _name = null;

		// A null style becomes a default RCReportStyle, so every call still registers a style.
		if (pStyle == null) {
			pStyle = new RCReportStyle();
		}

		// The name joins the font name, size and three flags. For example, font "Arial", size 12
		// and bold only give "Arial12truefalsefalse", and the factory then appends the counter.
		_name = pStyle.getFontName() + pStyle.getFontSize() + pStyle.isBold()
				+ pStyle.isItalic() + pStyle.isUnderline();

		// Adds the style to the current design at once. This needs initialize first, and the style
		// is lost if initialize runs again.
		_fontStyle = createNewFontStyle(jasperDesign, pStyle, _name);

		switch (pFieldType) {
		case 1:

			titleFontStyle = _fontStyle;

			titleStyle = pStyle;

			break;
			
		// Type 2 stores only the font style, so the date text takes no colours or alignment from
		// the RCReportStyle.
		case 2:
			
			dateTitleFontStyle =_fontStyle; 

			break;
			
		case 3:

			subTitleFontStyle = _fontStyle;

			subTitleStyle = pStyle;

			break;

		// Other types leave every field unchanged, although the style was already added to the
		// design.
		default:
			break;
		}

	}

	/**
	 * Both helpers delegate to the inner factory, so every style gets the locale's font and a
	 * counter-suffixed name.
	 */
	private JRDesignStyle createDefaultFontStyle(JasperDesign design) {
		return fontFactory.getDefaultFontStyle(design);
	}

	private JRDesignStyle createNewFontStyle(JasperDesign design, RCReportStyle pStyle, String pName) {
		return fontFactory.newFontStyle(design, pStyle, pName);
	}

	/**
	 * Initializes the report layout. Calls after the first one return
	 * without changing the layout.
	 */
	public boolean initializeLayout(int pReportType) throws ReportException {

		if (log4j.isDebugEnabled()) {

			log4j.debug("Generating Report Layout...");

		}

		// Later calls change nothing, even with another report type, so the first caller's type
		// decides the layout.
		if (isLayoutInitialized) {
			if (log4j.isDebugEnabled()) {
				log4j.debug("Report Layout previously initialized...");
			}

			return true;
		}

		// Stop if no data source exist
		//
		if (dataSource == null) {

			log4j.error("************************************************");

			log4j.error("* Critical Error: No DataSource                *");

			log4j.error("* Call setDataSource to specify a JRDataSource *");

			log4j.error("************************************************");

			throw new ReportException(
					"No Data Source Specified. Aborting Report Generation.");

		}

		// Set after the data-source check, so a call that failed there can be made again once a
		// data source is set.
		isLayoutInitialized = true;

		try {

			// Stored before anything is built, because the title, header and column helpers read
			// it.
			reportType = pReportType;

			jasperDesign.setName(reportName);

			// When the data source has no rows, the title, headers and footers still print, and
			// only the detail is left empty.
			jasperDesign
					.setWhenNoDataType(WhenNoDataTypeEnum.ALL_SECTIONS_NO_DETAIL);

			if (log4j.isDebugEnabled()) {

				log4j.debug("Created Jasper Design object");

			}

			// Configure the design to take care of various design
			// specifications
			// 
			jasperDesign.setColumnSpacing(0);

			// Left and right margins are 20 and top and bottom 30, so a 595-wide portrait page has
			// 555 points of printable width.
			jasperDesign.setLeftMargin(20);

			jasperDesign.setRightMargin(20);

			jasperDesign.setTopMargin(30);

			jasperDesign.setBottomMargin(30);

			// Resets the running x and the bands so that the columns start at the indent.
			columnStartPoint = DEFAULT_START_INDENT;
			columnBand = null;
			detailBand = null;
			summaryBand = null;
			
			// One header band 20 high and one footer band 35 high per group, in groups order. The
			// detail, sum and line helpers later find them by that shared index.
			if (groups != null && groups.size() > 0) {
				if (gHeaderBands == null) {
					gHeaderBands = Lists.newArrayList();
				}
				if (gFooterBands == null) {
					gFooterBands = Lists.newArrayList();
				}
				for (JRDesignGroup jrGroup : groups) {
					JRDesignBand gHeaderBand = new JRDesignBand();
					gHeaderBand.setHeight(20);
					((JRDesignSection) jrGroup.getGroupHeaderSection()).addBand(gHeaderBand);
					gHeaderBands.add(gHeaderBand);

					if (log4j.isDebugEnabled()) {
						log4j.debug("Creating JRDesignBand for groupHeaderBand Height = " + gHeaderBand.getHeight());
					}
					
					JRDesignBand gFooterBand = new JRDesignBand();
					gFooterBand.setHeight(35);
					((JRDesignSection) jrGroup.getGroupFooterSection()).addBand(gFooterBand);
					gFooterBands.add(gFooterBand);
					

					if (log4j.isDebugEnabled()) {
						log4j.debug("Creating JRDesignBand for groupFooterBand Height = " + gFooterBand.getHeight());
					}
				}
			}

			// Setup the style to use in this design
			// 
			initializeFontStyles(jasperDesign, false);

			if (log4j.isDebugEnabled()) {

				log4j.debug("Initialized Fonts");

			}

			// CREATE THE TITLE AREA
			//
			JRDesignBand titleBand = null;
			if (!dataOnly) {

				// The base name names the filter-summary parameter and, with "DC" appended, the
				// data-collected parameter.
				if (titleParams != null) {
					titleBand = initTitleArea(jasperDesign, "RCReportGeneratorFilterSummary");
					jasperDesign.setTitle(titleBand);
				}

				if (log4j.isDebugEnabled()) {

					log4j.debug("Initialized Title Area");

				}

				// CREATE THE REPORT PAGE HEADER
				//
				if (pageHeaderPosition != -1) {

					if (pageHeaderPosition == 1
							|| pageHeaderPosition == 3) {

						JRDesignBand _pageHeader = initPageHeader(jasperDesign);

						jasperDesign.setPageHeader(_pageHeader);

					}

					if (pageHeaderPosition == 2
							|| pageHeaderPosition == 3) {

						JRDesignBand _pageFooter = initPageFooter(jasperDesign);

						jasperDesign.setPageFooter(_pageFooter);

					}

				}

				if (log4j.isDebugEnabled()) {

					log4j.debug("Initialized Page Header Area");

				}

			} else {

				if (log4j.isDebugEnabled()) {

					log4j.debug("Data only report requested.");

				}

			}

			// Without columns, no fields, column header or detail are built, and the column header
			// is set only inside this branch.
			if (columnSet != null && columnSet.size() > 0) {

				initColumns();

				if (log4j.isDebugEnabled()) {

					log4j.debug("Initialized Columns");

				}

				// Runs after initColumns because the line width comes from the final
				// columnStartPoint, which by then lies one gap past the last column.
				if (!isSingleColumnGroup && !dataOnly && showDetailLine) {
					createDetailLine();

					if (log4j.isDebugEnabled()) {

						log4j.debug("Created Detail Line");

					}
					// Group header bands get the same kind of rule along their bottom edge.
					if (groups != null) {
						createGroupLine();
					}
				}

				jasperDesign.setColumnHeader(columnBand);

				if (!isSingleColumnGroup && !dataOnly && summaryBand != null) {

					jasperDesign.setSummary(summaryBand);
					
					if (log4j.isDebugEnabled()) {

						log4j.debug("Report Summary Band Set...");

					}
				}
				
				// CREATE LAST PAGE FOOTER
				//
				if (!isSingleColumnGroup && !dataOnly && doShowLastPageFooter) {

					addLastPageFooter();

				}

			}

			// Take the page setup from the first sub report, if any
			if(subReports != null && subReports.size() > 0 && subReports.get(0).getDesign() != null) {
				// The first sub report's page setup wins over this design's, and is applied at the
				// end together with the other page values.
				JasperDesign firstChildDesign = subReports.get(0).getDesign();
				
				
				reportOrientation =firstChildDesign.getOrientationValue();
				reportPageWidth = firstChildDesign.getPageWidth();
				reportPageHeight =firstChildDesign.getPageHeight();
			}
			
			// initChartImage registers each chart as a parameter. The chart's image enters the
			// title band only when one exists, so a data-only report gets no chart elements.
			if(chartImages !=null && chartImages.size() > 0 ) {
				
				JRDesignImage dImage;
				// ensure that chart takes up whole page
				jasperDesign.setTitleNewPage(false);
				int i=0;
				for(Map.Entry<String, IRCBaseChart> entry: chartImages.entrySet()){
					// Charts are visited in the map's own iteration order. The first chart visited
					// shares its page with the title text, and each later one takes a full page.
					dImage = initChartImage(entry.getKey(), entry.getValue());
					// titleBand was setup with a fixed height, so we need to modify it.
					if(titleBand != null) {
						titleBand.setSplitType(SplitTypeEnum.IMMEDIATE);
						// add the chart image after the 1st title text field
						dImage.setY(titleBand.getHeight()+5);
						// Fills the rest of the first page: on portrait with a 100-high title, the
						// height is 802 - 100 - 5 - 30 - 30 - 20 = 617.
						dImage.setHeight(reportPageHeight-
								titleBand.getHeight() - 5 - jasperDesign.getTopMargin() - 
								jasperDesign.getBottomMargin() -20); // The trailing 20 just seems right
						// Later charts get the full page minus margins: 802 - 60 = 742 on
						// portrait.
						if(i>0){
							dImage.setHeight(reportPageHeight
									 - jasperDesign.getTopMargin() - 
								jasperDesign.getBottomMargin());
						}
						// The band grows by each image plus 5, so the next image's y lands below
						// it. For example, 100 + 617 + 5 = 722, and the second image starts at
						// 727. The immediate split type lets this tall band run over several
						// pages.
						titleBand.setHeight(
							titleBand.getHeight() + dImage.getHeight()+ 5);
						titleBand.addElement(dImage);
						
						
					}
					i++;
				}
				
			}
			
			// Added last, so that every element placed by the column and line helpers is already
			// in it.
			if(detailBand != null) {
				((JRDesignSection) jasperDesign.getDetailSection()).addBand(detailBand);
			}
			// Applies the page setup, including any sub report override.
			jasperDesign.setOrientation(reportOrientation);
			jasperDesign.setPageWidth(reportPageWidth);
			jasperDesign.setPageHeight(reportPageHeight);
			
			

		} catch (Exception _e) {
			_e.printStackTrace();

			if (log4j.isDebugEnabled()) {

				log4j.error(
						"Exception: " + _e.getMessage(), _e);

			}

			// Any failure becomes a ReportException carrying only the message. isLayoutInitialized
			// is already true, so a later call returns without building anything.
			throw new ReportException(_e.getMessage());

		}
		
		

		if (log4j.isDebugEnabled()) {

			log4j.debug("Report Layout Top Margin = "
					+ jasperDesign.getTopMargin());
			
			log4j.debug("Report Layout Top Margin = "
					+ jasperDesign.getBottomMargin());

			log4j.debug("Report Layout Generated...");

		}
		return true;
	}

	public void setShowDetailLine(boolean pDoShow) {
		showDetailLine = pDoShow;
	}

	/**
	 * Draws a light grey rule at the top of the detail band across all columns, with width
	 * columnStartPoint - 20. Two columns of width 100 give 230 - 20 = 210, running from x 10 to
	 * 220, the right edge of the second column.
	 */
	private void createDetailLine() {
		// Draw the line
		if (detailBand == null) {
			// A band made here is 17 high (15 + 2).
			initializeDetailBand(15);
		}

		JRDesignLine _line = new JRDesignLine();

		_line.setX(DEFAULT_START_INDENT);

		_line.setY(0);

		_line
				.setWidth(columnStartPoint
						- (DEFAULT_COL_WIDTH_SPACING + DEFAULT_START_INDENT));

		_line.setHeight(1);

		_line.setForecolor(Color.lightGray);

		detailBand.addElement(_line);
	}

	/**
	 * Initialize the Fonts for the design
	 */
	private void initializeFontStyles(JasperDesign design, boolean force) {

		// Create the title font
		// 
		if ((titleFontStyle == null) || force) {

			// Without force, only null styles are filled. The factory adds its default style to
			// the design only when no style with that name is present yet.
			titleFontStyle = createDefaultFontStyle(design);

		}

		// Create the subtitle font
		// 
		if ((subTitleFontStyle == null) || force) {

			subTitleFontStyle = createDefaultFontStyle(design);

		}

	}

	/**
	 * 30 high and never split across pages. Header texts are 27 high, leaving room for an
	 * underline below them.
	 */
	private void initializeColumnBand() {

		if (columnBand == null) {
			columnBand = new JRDesignBand();

			columnBand.setHeight(30);
			columnBand.setSplitType(SplitTypeEnum.PREVENT);

			if (log4j.isDebugEnabled()) {

				log4j
						.debug("Creating JRDesignBand for columnBand Height  = "
								+ columnBand.getHeight());

			}

			// Headers repeat on every page unless this property is false. For report type 4 with
			// HTML type 2 they print only on page 1, which works because createHTML sets
			// htmlReportType before it calls initializeLayout.
			boolean repeatColumnHeaders = Boolean.valueOf(System.getProperty("com.obviro.redcell.reports.columnheader.repeat", "true"));
			if (!repeatColumnHeaders || ((reportType == 4) && (htmlReportType == 2))) {
				JRDesignExpression _expression = new JRDesignExpression();
				_expression
						.setText("new Boolean(($V{PAGE_NUMBER}).intValue() ==1)");
				columnBand.setPrintWhenExpression(_expression);
			}
		}
	}

	/**
	 * The height is the column height plus 2, because detail fields sit at y 1 with a point free
	 * above and below. The first column's height decides it.
	 */
	private void initializeDetailBand(int pDetailBandSize) {

		if (log4j.isDebugEnabled()) {

			log4j.debug("initializeDetailBand(" + pDetailBandSize + ")");

		}

		detailBand = new JRDesignBand();

		detailBand.setHeight(pDetailBandSize + 2);

		detailBand.setSplitType(SplitTypeEnum.PREVENT);

		if (log4j.isDebugEnabled()) {

			log4j.debug("Creating JRDesignBand for detailBand Height = "
					+ detailBand.getHeight());

		}

	}

	/**
	 * Initialize the title area
	 */
	private JRDesignBand initTitleArea(JasperDesign design, String paramId) throws Exception {

		if (log4j.isDebugEnabled()) {

			log4j.debug("Initializing Title...");

		}

		JRDesignBand _titleBand = new JRDesignBand();

		int _titleHeight = 0;
		
		if(titleParams == null) {
			_titleHeight = 100;
		}else {
			_titleHeight = 100;
		}

		// The base height is 100 either way; report type 3 adds 40 below.
		_titleBand.setHeight(_titleHeight);

		
		// Add the Report Title Text
		//
		_titleBand.addElement(initTitleText(design));

		// Add the Report SubTitle Text
		//
		if(subTitle != null && subTitle.length() >0) {
			// Added only for a non-empty subtitle; the band keeps its height without it.
			_titleBand.addElement(initSubTitleText(design));
		}
		
		// Add the Report Image
		//
		if ((doShowBrandingImage) && (reportType != 3)) {

			// Report type 3 gets no logo, and its title text then spans the full width.
			JRDesignImage _image = initReportImage();

			// A null image means the logo could not be resolved; the title keeps its offset but
			// shows no image.
			if (_image != null) {

				_titleBand.addElement(_image);

			}

		}
		


		// Add User/Run Date/Date Collected Text
		//
		if (titleParams != null) {
			
			// The creator, run date and data-collected texts share y 60. The filter summary sits
			// at y 80 and is added only when non-empty.
			_titleBand.addElement(initTitleUser(design));

			_titleBand.addElement(initTitleRunDate(design));

			_titleBand.addElement(initTitleDataCollectedDate(design, paramId));

			// Add Filter Summary Text
			//
			if ((titleParams.getFilterSummary() != null)
				&& (titleParams.getFilterSummary().length() > 0)){

				_titleBand.addElement(initTitleFilterSummary(design, paramId));

			}
			
			// Type 3 moves those texts down to 80, 100 and 120, so the band grows by 40: the
			// summary at 120 with height 20 ends at 140.
			if(reportType == 3) {
				_titleBand.setHeight(_titleHeight + 40);
			}
		}

		if (log4j.isDebugEnabled()) {

			log4j.debug("Creating JRDesignBand for _titleBand Height = "
					+ _titleBand.getHeight());

		}

		return _titleBand;

	}
	
	/**
	 * Writes only when the parent directory exists or can be made. A bare file name has no parent,
	 * so nothing is written and no error is raised.
	 */
	public static void writeFileFromBytes(String pFileName, byte[] pBytes) throws IOException {
		File _file = new File(pFileName);
		if (makeDirectoriesFromFile(pFileName)) {
			DataOutputStream _bufIn = new DataOutputStream(new FileOutputStream(_file));
			_bufIn.write(pBytes);
			_bufIn.close();
		}
	}

	/*
	 * Given file name, make sure all directories ( among file name ) exist
	 */
	public static boolean makeDirectoriesFromFile(String pFileName) {
		// Returns whether the parent directory exists afterwards, and false for a name without a
		// directory part.
		File file = new File(pFileName);
		File parentDir = file.getParentFile();
		if (parentDir != null) {
			parentDir.mkdirs();
			return parentDir.exists();
		}
		return false;
	}
	
	
	/**
	 * Initialize the report image
	 */
	private JRDesignImage initReportImage() throws Exception {
		if (log4j.isDebugEnabled()) {
			log4j.debug("Using Blob: " + brandingImageBlob);
		}
		// A .gif named after the blob in the temp directory acts as a cache; when present, the
		// resolver gets that path instead of the blob.
		try {
			String owareHome = System.getProperty("oware.home");
			String _fileName = owareHome + "/temp/jasperreports/" + brandingImageBlob + ".gif";
			File imageFile = new File(_fileName);
			boolean useTemp = false;
			if(imageFile.exists()) {
				useTemp = true;
			}
			byte[] imageData = ((IImageResolver) Factory.getInstance(IImageResolver.class)).resolve(useTemp ? _fileName: brandingImageBlob);
			// With no cached copy but a blob that is itself an existing file, that file stands as
			// the source and nothing is written.
			if(!useTemp) {
				File b = new File(brandingImageBlob);
				if(b.exists()) {
					_fileName = brandingImageBlob;
				}
			}
			File tempFile = new File(_fileName);
			// Otherwise the resolved bytes are saved as the cache file, so the next report finds
			// it.
			if(!tempFile.exists()) {
				FileUtils.writeByteArrayToFile(tempFile, imageData);
			}
			JRImageRenderer imageRenderer =  JRImageRenderer.getInstance(imageData);
			
			// The renderer goes into the fill parameters, and a matching Renderable parameter is
			// declared; the image expression reads it when the report is filled.
			parameters.put("report_custom_logo", imageRenderer);
			JRDesignParameter _param = new JRDesignParameter();
			try {

				_param.setName("report_custom_logo");

				_param.setValueClass(Renderable.class);

				// A second declaration of this name throws. The resulting ReportException is
				// caught by the outer handler, which makes the method return null, so the title
				// gets no logo.
				jasperDesign.addParameter(_param);

			} catch (JRException _e) {

				log4j.error("Exception Adding ChartImage to Parameters, ", _e);

				throw new ReportException(_e.getMessage());

			}
			// Create the jrExpression
			//
				JRDesignExpression _imageExpression = new JRDesignExpression();
			
				_imageExpression.setText("$P{report_custom_logo}");

			if (log4j.isDebugEnabled()) {

				log4j.debug("_imageExpression.getText: "+ _imageExpression.getText() );
			}
				// The logo sits at x 5, 150 wide and 50 high, inside the 180 points kept for it.
				JRDesignImage _jRDImage = new JRDesignImage(null);

				// Set the coordinates
				// 
				_jRDImage.setX(5);

				_jRDImage.setY(0);

				_jRDImage.setWidth(150);

				_jRDImage.setHeight(50);

				_jRDImage.setExpression(_imageExpression);

				return _jRDImage;
			
		} catch (IOException _e) {
			_e.printStackTrace();
		} catch (Exception _e) {
			log4j.error("Exception: " + _e.getMessage(), _e);
		}
		return null;
	}

	private JRDesignImage initChartImage(String chartId, IRCBaseChart chartImage) throws JRException {

		if (log4j.isDebugEnabled()) {

			log4j.debug("initChartImage() entering");

		}
		
		
		try {
			
			Object _chart =  chartImage.getChart();
			
			// A JFreeChart is drawn through a drawable renderer and a byte array through an image
			// renderer. Either one replaces the renderer that addChart put in parameters under the
			// same key.
			if(_chart instanceof JFreeChart) {
				
				JCommonDrawableRenderer _image = new JCommonDrawableRenderer((JFreeChart) _chart);
				
				parameters.put(chartId, _image);

				JRDesignParameter _param = new JRDesignParameter();

				try {

					_param.setName(chartId);

					_param.setValueClass(Renderable.class);

					jasperDesign.addParameter(_param);

				} catch (JRException _e) {

					log4j.error("Exception Adding ChartImage to Parameters, ", _e);

					throw new ReportException(_e.getMessage());

				}
				
				
			}else if(_chart instanceof byte[]) {
				
				
				JRImageRenderer _image = JRImageRenderer.getInstance((byte[])_chart);
				
				parameters.put(chartId, _image);

				JRDesignParameter _param = new JRDesignParameter();

				try {

					_param.setName(chartId);

					_param.setValueClass(Renderable.class);

					jasperDesign.addParameter(_param);

				} catch (JRException _e) {

					log4j.error("Exception Adding ChartImage to Parameters, ", _e);

					throw new ReportException(_e.getMessage());

				}
			}else {
				if (log4j.isDebugEnabled()) {
					log4j.debug("initChartImage() chartImage of class type " + chartImages.getClass().getName());
				}
			}
				
				
			JRDesignExpression _imageExpression = new JRDesignExpression();

			_imageExpression.setText("$P{" + chartId + "}");

			JRDesignImage _jRDImage = new JRDesignImage(null);
			// Set the coordinates
			//
			
			_jRDImage.setX(0);
			_jRDImage.setY(110);
			
			// The width is the page minus the margins minus 15: 595 - 15 - 40 = 540 on portrait
			// and 792 - 15 - 40 = 737 on landscape.
			_jRDImage.setWidth(reportPageWidth - 15 - (jasperDesign.getLeftMargin() + jasperDesign.getRightMargin()));
			if (log4j.isDebugEnabled()) {
				log4j.debug("initChartImage() chartImage width = " + _jRDImage.getWidth());
			}
			
			//figure out the chart height
			if(reportOrientation == OrientationEnum.PORTRAIT){
				// Default heights per orientation. initializeLayout replaces the y and height
				// whenever a title band exists.
				_jRDImage.setHeight(403);
			}else{
				_jRDImage.setHeight(368);
			}	
			if (log4j.isDebugEnabled()) {
				log4j.debug("initChartImage() chartImage height = " + _jRDImage.getHeight());
			}
			_jRDImage.setExpression(_imageExpression);

			_jRDImage.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
			
			return _jRDImage;

		} catch (Exception _e) {
			log4j.error("Error adding Chart to report", _e);
		}

		return null;
	}

	/**
	 * Initialize the text field to use as the report title
	 */
	private JRDesignStaticText initTitleText(JasperDesign design) {

		JRDesignStaticText _titleText = new JRDesignStaticText();

		_titleText.setMode(ModeEnum.OPAQUE);

		_titleText.setText(title);

		_titleText.setStyle(titleFontStyle);
		
		_titleText.setStretchType(StretchTypeEnum.NO_STRETCH);
		
		_titleText.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
		
		
		// With a logo, the title starts at 180 and on portrait is 595 - 180 - 40 = 375 wide;
		// without one it spans the full 555.
		if ((reportType != 3)
			&& (doShowBrandingImage)) {

			_titleText.setWidth(reportPageWidth 
								- imageWidth 
								- (design.getLeftMargin() + design.getRightMargin()));

			_titleText.setHeight(30);

			_titleText.setX(imageWidth);

			_titleText.setY(0);

		} else {

			_titleText.setWidth(reportPageWidth 
								- (design.getLeftMargin() + design.getRightMargin()));

			_titleText.setHeight(30);

			_titleText.setX(0);

			_titleText.setY(0);

		}

		// Without a title style the text is centred; otherwise the style's colours and alignment
		// code apply.
		if (titleStyle == null) {

			_titleText.setHorizontalAlignment(HorizontalAlignEnum.CENTER);

		} else {

			_titleText.setForecolor(titleStyle.getForeColor());

			_titleText.setBackcolor(titleStyle.getBackColor());

			_titleText.setHorizontalAlignment(getJasperHorizontalAlignment(titleStyle.getTextAlignment()));

		}

		return _titleText;

	}
	
	/**
	 * Initialize the text field to use as the report subtitle
	 */
	private JRDesignStaticText initSubTitleText(JasperDesign design) {
		
		JRDesignStaticText _subtitleText = new JRDesignStaticText();
		
		_subtitleText.setMode(ModeEnum.OPAQUE);
		
		_subtitleText.setText(subTitle);
		
		_subtitleText.setStyle(subTitleFontStyle);
		
		_subtitleText.setStretchType(StretchTypeEnum.NO_STRETCH);
		
		_subtitleText.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
		
		// Same widths as the title, one row lower at y 30. With a logo it starts 5 points further
		// right, at 185.
		if ((reportType != 3) && doShowBrandingImage) {

			_subtitleText.setWidth(reportPageWidth 
								- imageWidth
								- (design.getLeftMargin() + design.getRightMargin()));

			_subtitleText.setHeight(30);

			_subtitleText.setX(imageWidth + 5);

			_subtitleText.setY(30);

		} else {

			_subtitleText.setWidth(reportPageWidth  
								- (design.getLeftMargin() + design.getRightMargin()));

			_subtitleText.setHeight(30);

			_subtitleText.setX(0);

			_subtitleText.setY(30);

		}

		if (subTitleStyle == null) {

			_subtitleText.setHorizontalAlignment(HorizontalAlignEnum.CENTER);

		} else {

			_subtitleText.setForecolor(subTitleStyle.getForeColor());

			_subtitleText.setBackcolor(subTitleStyle.getBackColor());

			_subtitleText.setHorizontalAlignment(getJasperHorizontalAlignment(subTitleStyle.getTextAlignment()));

		}

		return _subtitleText;
	}

	/**
	 * A static label joining the fetched caption and the title's user name, at y 60 on the left.
	 * Its width is 595 / 3 - 40 - 10 = 148 on portrait (integer division) and 214 on landscape.
	 */
	private JRDesignStaticText initTitleUser(JasperDesign design) {
		
		String createdBy = OWMSGQuery.fetchMessage("RPT_REPORT", 424L);
		
		JRDesignStaticText _text = new JRDesignStaticText();

		_text.setText(createdBy + ": " +titleParams.getUserName());

		_text.setForecolor(Color.BLACK);

		_text.setWidth(reportPageWidth/3 - design.getLeftMargin() - design.getRightMargin() - 10);

		_text.setHeight(20);

		_text.setX(0);

		_text.setY(60);

		_text.setHorizontalAlignment(HorizontalAlignEnum.LEFT);

		return _text;
	}
	
	private JRDesignStaticText initTitleRunDate(JasperDesign design) {
		JRDesignStaticText _text = new JRDesignStaticText();
		// Takes a new time here, so the title shows when the layout was built rather than when the
		// design was created.
		runDate = new Date();
		String runAt = OWMSGQuery.fetchMessage("RPT_REPORT", 425L);
        SimpleDateFormat formatter = new SimpleDateFormat (DATE_FORMAT);        
        String date = formatter.format(runDate);
        		
		_text.setText(runAt + ": " + date);

		_text.setForecolor(Color.BLACK);

		// On portrait the text is 198 - 20 = 178 wide at x 148, right after the creator text. On
		// landscape its x is 264 - 40 = 224.
		_text.setWidth(reportPageWidth/3  - design.getLeftMargin());

		_text.setHeight(20);
		_text.setY(60);

		if (reportType != 3) {
			if(reportOrientation == OrientationEnum.PORTRAIT){
				_text.setX(reportPageWidth/3 - 50);
			}else{
				_text.setX(reportPageWidth/3 - 40);
			}
			
			_text.setStretchType(StretchTypeEnum.NO_STRETCH);
			_text.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
		} else {
			// Type 3 centres the date on its own full-width row at y 80, coloured like the
			// subtitle.
			_text.setWidth(reportPageWidth - (design.getLeftMargin() + design.getRightMargin()));
			_text.setForecolor(subTitleStyle == null ? Color.BLACK : subTitleStyle.getForeColor());
			_text.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
			_text.setY(80);
		}

		return _text;
	}
	
	private JRDesignTextField initTitleDataCollectedDate(JasperDesign design, String paramId) {
		JRDesignParameter _param = new JRDesignParameter();

		// The "DC" suffix keeps this parameter apart from the filter-summary parameter, which uses
		// the bare id.
		paramId += "DC";
		
		try {

			_param.setName(paramId);

			_param.setValueClass(String.class);

			// A duplicate name is only logged, and the value is still put in parameters.
			design.addParameter(_param);

		} catch (JRException _e) {

			log4j.warn("", _e);
		}
		
		String collectedOn = OWMSGQuery.fetchMessage("RPT_REPORT", 426L);
        SimpleDateFormat formatter = new SimpleDateFormat (DATE_FORMAT);        
        // The date comes from the title object. The caption plus the date form the parameter
        // value, which the expression reads at fill time.
        String date = formatter.format(titleParams.getDateCollected());
        
		parameters.put(paramId, collectedOn + ": " + date);

		JRDesignExpression _filterSummaryExpression = new JRDesignExpression();
		
		_filterSummaryExpression.setText("$P{" + paramId + "}");

		JRDesignTextField _text = new JRDesignTextField();
		
		_text.setForecolor(Color.BLACK);

		_text.setWidth(reportPageWidth/3 - design.getLeftMargin());

		_text.setHeight(20);
		

		_text.setExpression(_filterSummaryExpression);
		
		_text.setEvaluationTime(EvaluationTimeEnum.NOW);
		
		_text.setStretchWithOverflow(true);
		_text.setY(60);

		// Right-aligned near the right margin. On portrait it is 198 - 20 + 30 = 208 wide at x 595
		// - 208 - 40 - 10 = 337, ending at 545. On landscape it is 244 wide at x 508, ending at
		// 752.
		if (reportType != 3) {
			if(reportOrientation == OrientationEnum.PORTRAIT){
				_text.setWidth(reportPageWidth/3  - design.getLeftMargin() + 30);
				_text.setX(reportPageWidth - _text.getWidth() - design.getLeftMargin() - design.getRightMargin() - 10);
			}else{
				_text.setWidth(reportPageWidth/3  - design.getLeftMargin());
				_text.setX(reportPageWidth - _text.getWidth() - design.getLeftMargin() - design.getRightMargin());
			}
			_text.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);
		} else {
			// Type 3 puts it on its own full-width row at y 100.
			_text.setForecolor(Color.BLACK);
			_text.setWidth(reportPageWidth  - (design.getLeftMargin() + design.getRightMargin()));
			_text.setX(0);
			_text.setY(100);
			_text.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
		}

		return _text;
	}
	

	/**
	 * Initialize the text field showing the filter summary
	 */
	private JRDesignTextField initTitleFilterSummary(JasperDesign design, String paramId) {

		JRDesignParameter _param = new JRDesignParameter();

		try {

			_param.setName(paramId);

			_param.setValueClass(String.class);

			// Declared under the bare id; a duplicate is only logged.
			design.addParameter(_param);

		} catch (JRException _e) {

			log4j.warn("", _e);

		}
		
		String filterSummary = OWMSGQuery.fetchMessage("RPT_REPORT", 427L);

		// The caption and the summary text are joined into the parameter value.
		parameters.put(paramId, filterSummary +": " + 
				titleParams.getFilterSummary());

		JRDesignExpression _filterSummaryExpression = new JRDesignExpression();

		_filterSummaryExpression.setText("$P{" + paramId + "}");

		JRDesignTextField _text = new JRDesignTextField();

		_text.setForecolor(Color.BLACK);

		// Spans the full printable width, and stretching with overflow lets a long summary wrap
		// onto more lines.
		_text.setWidth(reportPageWidth 
						- (design.getLeftMargin() + design.getRightMargin()));
		
		_text.setHeight(20);

		_text.setX(0);

		_text.setY(80);
		
		_text.setHorizontalAlignment(HorizontalAlignEnum.LEFT);

		_text.setExpression(_filterSummaryExpression);

		_text.setEvaluationTime(EvaluationTimeEnum.NOW);

		_text.setStretchWithOverflow(true);


		// Type 3 moves it below the centred date rows.
		if (reportType == 3) {
			_text.setY(120);
		}

		return _text;

	}
	
	

	/**
	 * Initialize the page header to use for this design
	 */
	private JRDesignBand initPageHeader(JasperDesign design) {
		// Header form, with the rule under the texts.
		return initPageHeader(design, true);
	}
	
	private JRDesignBand initPageHeader(JasperDesign design, boolean pIsTop) {

		// Create the Alias for Page
		String pageTxt = OWMSGQuery.fetchMessage("RPT_REPORT", 428L);
		
		// Create the Alias for of
		String ofTxt = OWMSGQuery.fetchMessage("RPT_REPORT", 429L);

		// Format the date
		//
		SimpleDateFormat _format = new SimpleDateFormat(DATE_FORMAT);

		JRDesignBand _pageHeaderBand = new JRDesignBand();

		JRDesignStaticText _reportRunDateText = new JRDesignStaticText();

		_reportRunDateText.setMode(ModeEnum.OPAQUE);

		// Shows reportRunDate, fixed by initialize, not the time of filling.
		_reportRunDateText.setText(_format.format(reportRunDate));

		_reportRunDateText.setWidth(200);

		_reportRunDateText.setHeight(15);

		// Type 3 leaves x at 0.
		if (reportType != 3) {

			_reportRunDateText.setX(5);

		}

		_reportRunDateText.setY(3);

		// The chosen fallback is kept in the field, so later calls reuse it.
		if(dateTitleFontStyle == null) {
			dateTitleFontStyle = (subTitleFontStyle == null) ? titleFontStyle : subTitleFontStyle;
		}
		
		_reportRunDateText.setStyle(dateTitleFontStyle);

		_reportRunDateText.setStretchType(StretchTypeEnum.NO_STRETCH);

		_reportRunDateText.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);

		JRDesignLine _headerLine = new JRDesignLine();

		_headerLine.setX(1);

		// In the header the rule is at y 19, below the text row from 3 to 18. In the footer it is
		// at y 1, above that row.
		if (pIsTop) {
			_headerLine.setY(19);
		} else {
			_headerLine.setY(1);
		}
		_headerLine.setWidth(reportPageWidth 
								- (design.getLeftMargin() + design.getRightMargin()));

		_headerLine.setHeight(1);

		_headerLine.setPositionType(PositionTypeEnum.FLOAT);

		_pageHeaderBand.addElement(_headerLine);

		// Each call builds new styles, and the counter makes their names unique, so building both
		// the header and the footer adds four styles without a clash.
		JRDesignStyle _pageFontStyle = new JRDesignStyle();

		_pageFontStyle.setBold(true);
		
		_pageFontStyle.setName("page font style" + fontStyleCounter++);

		JRDesignStyle _copyrightFontStyle = new JRDesignStyle();

		_copyrightFontStyle.setBold(true);
		
		_copyrightFontStyle.setFontSize(8);
		
		_copyrightFontStyle.setName("copyright Font style" + fontStyleCounter++);
		
		try {
			if (log4j.isDebugEnabled()) {
				log4j.debug("initPageHeader() About to add font style, " + _pageFontStyle + ", to the report design");
			}
			design.addStyle(_pageFontStyle);
			design.addStyle(_copyrightFontStyle);
			
		} catch (JRException _e) {

			log4j.error("", _e);

		}

		// Current Page Expression
		//
		JRDesignExpression currentPageExpression = new JRDesignExpression();

		currentPageExpression.addVariableChunk("PAGE_NUMBER");
		
		// Total Page Expression
		//
		JRDesignExpression totalPageExpression = new JRDesignExpression();

		// Both expressions read PAGE_NUMBER. The total differs only in being evaluated at report
		// end, when PAGE_NUMBER holds the last page number.
		totalPageExpression.addVariableChunk("PAGE_NUMBER");

		// The page block starts at 450 on portrait and 667 on landscape. The label is 30 wide, the
		// current number sits at +30, the "of" text at +55 and the total at +70, ending at +90.
		int _startPoint = 450;

		if (reportOrientation == OrientationEnum.LANDSCAPE) {

			_startPoint = 667;

		}

		JRDesignStaticText _pageRHeaderText = new JRDesignStaticText();

		_pageRHeaderText.setMode(ModeEnum.OPAQUE);
		_pageRHeaderText.setMode(ModeEnum.TRANSPARENT); /* This must be transparent on a Dark background else will be missing fill color*/

		_pageRHeaderText.setText(pageTxt+ ":");

		_pageRHeaderText.setWidth(30);

		_pageRHeaderText.setHeight(15);

		_pageRHeaderText.setX(_startPoint);

		_pageRHeaderText.setY(3);

		_pageRHeaderText.setStyle(_pageFontStyle);

		_pageRHeaderText.setStretchType(StretchTypeEnum.NO_STRETCH);

		_pageRHeaderText.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);

		JRDesignTextField _currentPageField = new JRDesignTextField();

		
		// These keys let setCopyTextOnJasperPrint find and rewrite the numbers after filling.
		_currentPageField.setKey("CURRENT_PAGE_NUMBER");

		_currentPageField.setMode(ModeEnum.OPAQUE);

		_currentPageField.setWidth(20);

		_currentPageField.setHeight(15);

		_currentPageField.setX(_startPoint + 30);

		_currentPageField.setY(3);

		_currentPageField.setStyle(_pageFontStyle);

		_currentPageField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);

		_currentPageField.setStretchType(StretchTypeEnum.NO_STRETCH);

		_currentPageField.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);

		_currentPageField.setRemoveLineWhenBlank(false);

		// Evaluated when the band prints, so each page shows its own number.
		_currentPageField.setEvaluationTime(EvaluationTimeEnum.NOW);

		_currentPageField.setExpression(currentPageExpression);

		JRDesignStaticText _pageOfText = new JRDesignStaticText();

		_pageOfText.setMode(ModeEnum.OPAQUE);

		_pageOfText.setText(ofTxt);

		_pageOfText.setWidth(20);

		_pageOfText.setHeight(15);

		_pageOfText.setX(_startPoint + 55);

		_pageOfText.setY(3);

		_pageOfText.setStyle(_pageFontStyle);

		_pageOfText.setStretchType(StretchTypeEnum.NO_STRETCH);

		_pageOfText.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);

		JRDesignTextField _totalPageField = new JRDesignTextField();
		_totalPageField.setKey("TOTAL_PAGE_NUMBER");

		_totalPageField.setMode(ModeEnum.OPAQUE);

		_totalPageField.setWidth(20);

		_totalPageField.setHeight(15);

		_totalPageField.setX(_startPoint + 70);

		_totalPageField.setY(3);
		_totalPageField.setStyle(_pageFontStyle);

		_totalPageField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);

		_totalPageField.setStretchType(StretchTypeEnum.NO_STRETCH);

		_totalPageField.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);

		_totalPageField.setExpression(totalPageExpression);

		_totalPageField.setEvaluationTime(EvaluationTimeEnum.REPORT);

		JRDesignStaticText _copyrightText = null;
		/*
		 * The copyright message is only added to the page footer: an extended
		 * page header would get the copyright stacked on top of the header.
		 */		
		if(isCopyrightImplemented && !pIsTop){
			_copyrightText = new JRDesignStaticText();
			
			_copyrightText.setText(genericCopyright);
					
			_copyrightText.setForecolor(Color.BLACK);
			
			_copyrightText.setWidth(600);
			
			_copyrightText.setHeight(12);
			_copyrightText.setX(5);
			
			_copyrightText.setY(20);
			
			_copyrightText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
			
			_copyrightText.setStretchType(StretchTypeEnum.NO_STRETCH);
			
			_copyrightText.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
			
			_copyrightText.setStyle(_copyrightFontStyle);			
						
			_pageHeaderBand.setHeight(35);
			_pageHeaderBand.addElement(_copyrightText);			
		}else{	
			_pageHeaderBand.setHeight(30);
		}
		
		_pageHeaderBand.addElement(_pageRHeaderText);

		_pageHeaderBand.addElement(_currentPageField);

		_pageHeaderBand.addElement(_pageOfText);

		_pageHeaderBand.addElement(_totalPageField);

		_pageHeaderBand.addElement(_reportRunDateText);
		
		if (log4j.isDebugEnabled()) {

			log4j
					.debug("Creating JRDesignBand for _pageHeaderBand Height = "
							+ _pageHeaderBand.getHeight());

		}

		if (reportType == 3) {


			_pageRHeaderText
					.setStretchType(StretchTypeEnum.NO_STRETCH);

			_currentPageField
					.setStretchType(StretchTypeEnum.NO_STRETCH);

			_pageOfText
					.setStretchType(StretchTypeEnum.NO_STRETCH);

			_totalPageField
					.setStretchType(StretchTypeEnum.NO_STRETCH);

			_reportRunDateText
					.setStretchType(StretchTypeEnum.NO_STRETCH);
			
			if (_copyrightText != null) {
				_copyrightText
				.setStretchType(StretchTypeEnum.NO_STRETCH);
			}

		}

		return _pageHeaderBand;

	}
	

	/**
	 * Initialize the page footer to use for this design
	 */
	private JRDesignBand initPageFooter(JasperDesign design) {

		return initPageHeader(design, false);

	}

	/**
	 * Adds a column to the report design for the specified field
	 * 
	 * @param pFieldName
	 * @param pColumnText
	 * @param pFieldType
	 */
	public void addColumn(String pFieldName, String pColumnText, Class pFieldType) {

		addColumn(new ReportColumn(pFieldName, pColumnText, pFieldType));

	}

	/**
	 * Adds a column to the report design
	 * 
	 * @param pColumn
	 *            (the column to add to the report design)
	 */
	public void addColumn(ReportColumn pColumn) {
		// Columns added after the first initializeLayout call never reach the design.
		columnSet.add(pColumn);
	}

	/**
	 * Initialize the columns to show in this report
	 * 
	 * @throws ReportException
	 */
	private void initColumns() throws ReportException {

		int _colWidth = 0;

		// The even split takes the page width minus one gap per column, the indent and the
		// margins, divided by the column count. For 4 portrait columns, (595 - 40 - 10 - 40) / 4 =
		// 126, and the last column ends at x 544, inside the 555 printable width.
		if (rowSplit) {
			int _numCols = columnSet.size();
			int _leftMarg = jasperDesign.getLeftMargin();
			int _rightMarg = jasperDesign.getRightMargin();
			int _width = reportPageWidth
							- (_numCols * DEFAULT_COL_WIDTH_SPACING)
							- DEFAULT_START_INDENT
							- _leftMarg
							- _rightMarg;
			_colWidth = _width / _numCols;
		}
		ReportColumn _column = null;
		
		// There is a single grouped attribute 
		// Currently supported only for single attribute
		if (columnSet != null && isSingleGroupedAttribute(columnSet)) {
			// When grouping on the first attribute applies, every column goes into the group
			// footer instead, one row per group.
			initColumnsForSingleGroup();
		} else {
			for (int i = 0; i < columnSet.size(); i++) {
	
				_column = columnSet.get(i);
	
				if (_column != null) {
					if (rowSplit) {
						_column.setWidth(_colWidth);
					}
					if (log4j.isDebugEnabled()) {
						log4j.debug("--- +++ --- +++ --- +++ --- +++ --- +++ --- +++ --- +++ --- +++");
					}
					if (log4j.isDebugEnabled()) {
						log4j.debug("Creating Column Header: " + _column.toString());
					}
	
					// Add the field
					//
					addField(_column);
	
					// Column Header
					// 
					if (!dataOnly) {
						// Data-only leaves out just the header texts; fields, details and sums are
						// still built.
						addColumnHeader(_column);
					}
	
					// Detail
					//
					if (!addDetailInGroup(_column, false, null)) {
						// A column whose field matches a group went into that group's header band
						// and stays out of the detail band.
						addDetail(_column);
					}
	
					// Calculation
					//
					if (_column.getExpression() != null) {
						// Such columns may also get a group footer sum, under the conditions
						// checked in addExpressionInGroup.
						addExpression(_column);
					}
	
					// Advanced for grouped columns as well, so each header text keeps its own
					// slot.
					columnStartPoint = columnStartPoint 
										+ _column.getWidth() 
										+ DEFAULT_COL_WIDTH_SPACING;
				}
			}
		}
	}

	/**
	 * Initialize the columns to show in this report when it is grouped on a single attribute
	 * 
	 * @throws ReportException
	 */
	private void initColumnsForSingleGroup() throws ReportException {

		int _colWidth = 0;

		// One extra slot is kept for the count column: (n + 1) gaps and (n + 1) shares.
		if (rowSplit) {
			int _numCols = columnSet.size();
			int _leftMarg = jasperDesign.getLeftMargin();
			int _rightMarg = jasperDesign.getRightMargin();
			int _width = reportPageWidth
							- ((_numCols + 1) * DEFAULT_COL_WIDTH_SPACING)
							- DEFAULT_START_INDENT
							- _leftMarg
							- _rightMarg;
			_colWidth = _width /(_numCols + 1);
		}
		ReportColumn _column = null;
		
		// Remove the header bands and all but the last footer band from each group
		int lastFooterIdx = gFooterBands.size() - 1;
		// Each group got one header band and one footer band in initializeLayout. The headers are
		// removed and the single footer band is kept, shrunk to 16, so groups print only their
		// footer row.
		for (JRDesignGroup group : groups) {
			// Bands are collected first and removed afterwards.
			List<JRBand> hBandList = new ArrayList<JRBand>();
			JRBand hBands [] = ((JRDesignSection) group.getGroupHeaderSection()).getBands();
			if (hBands != null && hBands.length >0) {
				for (JRBand band: hBands) {
					hBandList.add(band); 
				}
			}
			for (JRBand band: hBandList) {
				((JRDesignSection) group.getGroupHeaderSection()).removeBand(band);
			}
			
			List<JRBand> fBandList = new ArrayList<JRBand>();
			JRBand fBands [] = ((JRDesignSection) group.getGroupFooterSection()).getBands();
			int idx=0;
			if (fBands != null && fBands.length >0) {
				for (JRBand band: fBands) {
					if (idx != fBands.length-1) {
						fBandList.add(band); 
					} else {
						// keep the last footer band
						((JRDesignBand) band).setHeight(16);
					}
					idx++;
				}
			}
			for (JRBand band: fBandList) {
				((JRDesignSection) group.getGroupFooterSection()).removeBand(band);
			}			
		}
		
		for (int i = 0; i < columnSet.size(); i++) {

			_column = columnSet.get(i);

			// Each column's value goes into the last group's footer band at its column position,
			// giving one row per group value. No expression is added here because the count below
			// replaces the sums.
			if (_column != null) {
				if (rowSplit) {
					_column.setWidth(_colWidth);
				}
				if (log4j.isDebugEnabled()) {
					log4j.debug("--- +++ --- +++ --- +++ --- +++ --- +++ --- +++ --- +++ --- +++");
				}
				if (log4j.isDebugEnabled()) {
					log4j.debug("Creating Column Header: " + _column.toString());
				}

				// Add the field
				//
				addField(_column);

				// Column Header
				// 
				addColumnHeader(_column);

				// Detail
				//
				addDetailInGroup(_column, true, gFooterBands.get(lastFooterIdx));

				columnStartPoint = columnStartPoint 
									+ _column.getWidth() 
									+ DEFAULT_COL_WIDTH_SPACING;
			}
		}
		
		// The count column takes the slot after the last column. columnStartPoint is not advanced
		// past it, so the count value added below lands under its header. The header style is
		// copied from the last column.
		ReportColumn countColumn = new ReportColumn("Count", OWMSGQuery.fetchMessage("RPT_REPORT", 423L), String.class);
		
		if (_column != null) {
			countColumn.setColumnStyle(_column.getColumnStyle());
		}
		addField(countColumn);
		addColumnHeader(countColumn);
		// Add Count variable and detail to last group footer
		addExpressionInGroupFooter(_column, gFooterBands.get(lastFooterIdx), lastFooterIdx);
		
		// Set the single group flag
		isSingleColumnGroup = Boolean.TRUE;
	}

	/**
	 * Add the fields
	 * 
	 * @param pColumn
	 * @throws ReportException
	 */
	private void addField(ReportColumn pColumn) throws ReportException {

		try {

			JRDesignField _designField = new JRDesignField();

			_designField.setName(pColumn.getFieldName());
			
			// Float, Double and BigDecimal columns are declared as String fields, so the data
			// source must supply those values as strings.
			if ((pColumn.getFieldClass() == Float.class) || 
					pColumn.getFieldClass() == Double.class ||
					pColumn.getFieldClass() == BigDecimal.class){
				_designField.setValueClass(String.class);
			}else{
				_designField.setValueClass(pColumn.getFieldClass());
			}			

			_designField.setDescription(pColumn.getDescription());

			// A second field with the same name makes the design throw, which becomes a
			// ReportException; the count column's "Count" field is added this way too.
			jasperDesign.addField(_designField);

		} catch (JRException _e) {

			log4j.error("Exception Adding Field: " + pColumn.getFieldName()
					+ ", " + _e.getMessage());

			throw new ReportException(_e.getMessage());

		}

	}

	/**
	 * Add the column header
	 * 
	 * @param pColumn
	 */
	private void addColumnHeader(ReportColumn pColumn) {

		RCReportStyle _style = pColumn.getColumnStyle();

		// The style name is "ColumnHeader" plus the font, size and flags, and a new style is added
		// for each column.
		String _name = "ColumnHeader" + _style.getFontName() + _style.getFontSize()
				+ _style.isBold() + _style.isItalic() + _style.isUnderline();

		JRDesignStyle _colFontStyle = createNewFontStyle(jasperDesign, _style, _name);

		if (columnBand == null) {
			initializeColumnBand();
		}
		
		// On the first header of a type 3 report, the columns start at x 0 instead of the indent.
		if(columnStartPoints == null) {
			columnStartPoints = new Vector<Integer>();
			
			if(reportType == 3) {
				columnStartPoint = 0;
			}
		}
		
		columnStartPoints.add(new Integer(columnStartPoint));
		
		

		JRDesignStaticText _columnText = new JRDesignStaticText();

		_columnText.setMode(ModeEnum.OPAQUE);

		// A leading space keeps the text off the column's left edge. The text is 27 high in the
		// 30-high band.
		_columnText.setText(" " + pColumn.getColumnText());

		_columnText.setWidth(pColumn.getWidth());

		_columnText.setHeight(columnBand.getHeight() - 3);

		_columnText.setX(columnStartPoint);
		
		_columnText.setStyle(_colFontStyle);

		_columnText.setPositionType(PositionTypeEnum.FLOAT);

		_columnText.setVerticalAlignment(getJasperVerticalAlignment((pColumn.getColumnStyle()).getVerticalAlignment()));
		
		_columnText.setHorizontalAlignment(getJasperHorizontalAlignment((pColumn.getColumnStyle()).getTextAlignment()));

		if (log4j.isDebugEnabled()) {
			log4j.debug("JRDesignStaticText.text   : " + _columnText.getText());
			log4j.debug("JRDesignStaticText.height : " + _columnText.getHeight());
			log4j.debug("JRDesignStaticText.width  : " + _columnText.getWidth());	
		}
		
		columnBand.addElement(_columnText);

		// Border code 1024 draws an underline the column's width at y 28, except for type 3. Code
		// 2048 is only logged.
		if ((_style.getBorder() == 1024)
			&& (reportType != 3)) {

			JRDesignLine _exprL1 = new JRDesignLine();

			_exprL1.setX(columnStartPoint);

			_exprL1.setY(_columnText.getHeight() + 1);

			_exprL1.setWidth(pColumn.getWidth());

			_exprL1.setHeight(1);

			_exprL1.setPositionType(PositionTypeEnum.FLOAT);

			columnBand.addElement(_exprL1);
		} else if (_style.getBorder() == 2048) {

			log4j.error("Warning!!!: Border Top not yet implemented.");

		}

	}

	/**
	 * Add a detail field
	 * 
	 * @param pColumn
	 */
	private void addDetail(ReportColumn pColumn) {
		
		JRDesignElement _detailField = null;
		if (detailBand == null) {
			initializeDetailBand(pColumn.getHeight());
		}

		// A field class of exactly Object is shown as an image read from the field and clipped to
		// the column box; any other class becomes a text field.
		if (Object.class.getName().equals(pColumn.getFieldClass().getName())) {

			// the detailField is an image
			JRDesignExpression _imageExpression = new JRDesignExpression();

			_imageExpression.addFieldChunk(pColumn.getFieldName());
			_detailField = new JRDesignImage(null);

			_detailField.setX(columnStartPoint);

			_detailField.setY(1);

			_detailField.setWidth(pColumn.getWidth());

			_detailField.setHeight(pColumn.getHeight());

			((JRDesignImage) _detailField).setScaleImage(ScaleImageEnum.CLIP);

			((JRDesignImage) _detailField).setExpression(_imageExpression);

			((JRDesignImage) _detailField).setPositionType(PositionTypeEnum.FLOAT);

		}else{
			RCReportStyle _style = pColumn.getDetailStyle();
	
			String _name = "Detail" + _style.getFontName() + _style.getFontSize()
					+ _style.isBold() + _style.isItalic() + _style.isUnderline();
	
			JRDesignStyle _detailFontStyle = createNewFontStyle(jasperDesign, _style, _name);
			
			JRDesignExpression _detailFieldExpression = new JRDesignExpression();
	
			_detailFieldExpression.addFieldChunk(pColumn.getFieldName());

			_detailField = new JRDesignTextField();	
			_detailField.setMode(ModeEnum.OPAQUE);
			((JRDesignTextField) _detailField).setExpression(_detailFieldExpression);
	
			_detailField.setX(columnStartPoint);

			_detailField.setY(1);

			_detailField.setWidth(pColumn.getWidth());

			_detailField.setHeight(pColumn.getHeight());

			((JRDesignTextField)_detailField).setStyle(_detailFontStyle);
			
			_detailField.setPositionType(PositionTypeEnum.FLOAT);
	
			((JRDesignTextField)_detailField).setVerticalAlignment(getJasperVerticalAlignment(_style
								.getVerticalAlignment()));
	
			((JRDesignTextField)_detailField).setHorizontalAlignment(getJasperHorizontalAlignment(_style.getTextAlignment()));
	
			((JRDesignTextField)_detailField).setStretchWithOverflow(true);
	
			((JRDesignTextField)_detailField).setBlankWhenNull(true);
	
			_detailField.setForecolor(_style.getForeColor());
	
			_detailField.setBackcolor(_style.getBackColor());
			// The detail style's pattern, when set, formats the value. Long values stretch the
			// row, and null values print blank.
			if(pColumn.getDetailStyle().getPattern() != null) {
				((JRDesignTextField)_detailField).setPattern(pColumn.getDetailStyle().getPattern()); 
			}

		}
		
		detailBand.addElement(_detailField);
	}
	
	/**
	 * Add expression in group footer
	 * 
	 * @param pColumn
	 * @param groupIdx 
	 * @throws ReportException
	 */
	private boolean addExpressionInGroupFooter(ReportColumn pColumn, JRDesignBand groupFooter, int groupIdx)
			throws ReportException {
		// A null column or band, or a missing calc type, returns false with nothing added.
		if (pColumn == null || groupFooter == null) {
			return Boolean.FALSE;
		}

		if (pColumn != null) {
			if (pColumn.getCalcType() == null) {
				return Boolean.FALSE;
			} 

			RCReportExpression _repExpr = pColumn.getExpression();

			if (_repExpr == null) {

				// Without its own expression, the column's calc type alone defines the
				// calculation.
				_repExpr = new RCReportExpression(pColumn.getCalcType());

			}

			RCReportStyle _repStyle = _repExpr.getStyle();

			String _name = "ExpressionGroup" + _repStyle.getFontName()
					+ _repStyle.getFontSize() + _repStyle.isBold()
					+ _repStyle.isItalic() + _repStyle.isUnderline();

			JRDesignStyle _expressionFontStyle = createNewFontStyle(jasperDesign, _repStyle, _name);

			// A variable named "GROUP" plus the field, computed over the group's break value and
			// reset at each group start. Its type goes through getJasperCalcType, where type 3,
			// for example, maps to COUNT and gives the number of rows in each group.
			JRDesignVariable _var = new JRDesignVariable();

			_var.setName("GROUP" + pColumn.getFieldName());

			_var.setCalculation(getJasperCalcType(_repExpr.getType()));
			
			_var.setExpression(groups.get(groupIdx).getExpression());
			
			_var.setValueClass(Integer.class);
			
			_var.setResetGroup(groups.get(groupIdx));
			
			_var.setResetType(ResetTypeEnum.GROUP);

			
			try {
				// A duplicate variable name is only printed, and the field is still added.
				jasperDesign.addVariable(_var);
			} catch (JRException e) {
				e.printStackTrace();
			}

			JRDesignExpression _expression2 = new JRDesignExpression();

			_expression2.addVariableChunk("GROUP" + pColumn.getFieldName());

			JRDesignTextField _exprField = new JRDesignTextField();

			_exprField.setMode(ModeEnum.OPAQUE);

			_exprField.setExpression(_expression2);

			_exprField.setX(columnStartPoint);

			_exprField.setY(0);

			_exprField.setWidth(pColumn.getWidth());

			_exprField.setHeight(pColumn.getHeight());

			_exprField.setStyle(_expressionFontStyle);

			_exprField.setPositionType(PositionTypeEnum.FLOAT);

			_exprField
					.setVerticalAlignment(getJasperVerticalAlignment(_repStyle
							.getVerticalAlignment()));

			_exprField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
			
			// Evaluated when the footer prints, so it shows the value for the group that just
			// ended.
			_exprField.setEvaluationTime(EvaluationTimeEnum.NOW);

			_exprField.setStretchWithOverflow(Boolean.TRUE);

			if(_repStyle.getPattern() != null) {
				_exprField.setPattern(_repStyle.getPattern()); 
			}
			
			groupFooter.addElement(_exprField);
			
			return Boolean.TRUE;
		} 
		return Boolean.FALSE;
	}
	
	/**
	 * Add detail field in groups
	 * 
	 * @param pColumn
	 * @param skipExpression
	 * @param groupBand
	 */
	private boolean addDetailInGroup(ReportColumn pColumn, boolean skipExpression, JRDesignBand groupBand) {
		
		// With no groups, it returns false and places nothing.
		if (pColumn == null || groups==null ||groups.size() == 0 ||
				reportGroups == null || reportGroups.size() == 0) {
			return false;
		}
		
		boolean isGrouped = false;
		int index = 0;
		for (RCReportGroup colGroup : reportGroups) {
			// A group matches when its name contains the field name, case-sensitive: field "Host"
			// matches group "HostName". With groupOnFirstAttr, the first group matches any column.
			// Only the first match is used.
			if (colGroup.getGroupName().contains(pColumn.getFieldName()) || groupOnFirstAttr) {
				isGrouped = true;
				RCReportStyle _style = pColumn.getDetailStyle();
				String _name = "DetailGroup" + _style.getFontName() + _style.getFontSize()
						+ _style.isBold() + _style.isItalic() + _style.isUnderline();
		
				JRDesignStyle _detailFontStyle = createNewFontStyle(jasperDesign, _style, _name);
				
				JRDesignExpression _detailFieldExpression = new JRDesignExpression();
		
				_detailFieldExpression.addFieldChunk(pColumn.getFieldName());
		
				JRDesignTextField _detailField = new JRDesignTextField();
				_detailField.setMode(ModeEnum.OPAQUE);
				_detailField.setExpression(_detailFieldExpression);
		
				_detailField.setX(columnStartPoint);
		
				_detailField.setY(1);
		
				// The width does not follow the column: it is the printable width minus 20, 535 on
				// portrait.
				_detailField.setWidth(reportPageWidth - jasperDesign.getLeftMargin() - jasperDesign.getRightMargin() 
					- DEFAULT_START_INDENT - 10);
		
				_detailField.setHeight(pColumn.getHeight());
		
				_detailField.setStyle(_detailFontStyle);
				
				_detailField.setPositionType(PositionTypeEnum.FLOAT);
		
				_detailField.setVerticalAlignment(getJasperVerticalAlignment(_style
									.getVerticalAlignment()));
		
				_detailField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
		
				_detailField.setStretchWithOverflow(true);
				
				_detailField.setBlankWhenNull(true);

				_detailField.setForecolor(_style.getForeColor());
		
				_detailField.setBackcolor(_style.getBackColor());
				if(pColumn.getDetailStyle().getPattern() != null) {
					_detailField.setPattern(pColumn.getDetailStyle().getPattern()); 
				}

				// With a given band, the field goes there; otherwise it goes into the matching
				// group's header band, found by the shared index.
				if (groupBand != null) {
					groupBand.addElement(_detailField);
				} else {
					gHeaderBands.get(index).addElement(_detailField);
				}
				break;
			}
			index++;
		}

		try {
			// Grouped columns also get the group sum unless the caller handles it, as the
			// single-group layout does with its count.
			if (isGrouped && !skipExpression) {
				addExpression(pColumn);
			}
		} catch (ReportException e) {
			e.printStackTrace();
		}
		return isGrouped;
	}
	
	/**
	 * Test whether the page should be grouped on first attribute
	 * and atleast one of the grouped fields in attribute in the field list
	 * 
	 * @param pColumns
	 * @return
	 */
	private boolean isSingleGroupedAttribute(Vector<ReportColumn> pColumns) {
		if (!groupOnFirstAttr || pColumns == null || groups==null ||groups.size() == 0 ||
				reportGroups == null || reportGroups.size() == 0) {
			return false;
		}
		
		// A non-null "IS_GROUPED" parameter, set through addParameters, turns this layout off.
		if (parameters != null && parameters.get("IS_GROUPED") != null) {
			return false;
		}
		
		boolean isGrouped = false;
		// True when any column's field name is contained in any group name.
		for (RCReportGroup colGroup : reportGroups) {
			for (ReportColumn column : pColumns) {
				if (colGroup.getGroupName().contains(column.getFieldName())) {
					isGrouped = true;
					break;
				}
			}
		}
		
		return isGrouped && groupOnFirstAttr;
	}

	/**
	 * Draws a grey rule along the bottom of each group header, at y 19 in the 20-high band, with
	 * the same width as the detail line.
	 */
	private void createGroupLine() {
		// Draw the line
		if (gHeaderBands == null || gHeaderBands.size() <= 0) {
			return ;
		}
		
		for (JRDesignBand headerBand : gHeaderBands) {
			JRDesignLine _line = new JRDesignLine();
	
			_line.setX(DEFAULT_START_INDENT);
	
			_line.setY(headerBand.getHeight()-1);
	
			_line
					.setWidth(columnStartPoint
							- (DEFAULT_COL_WIDTH_SPACING + DEFAULT_START_INDENT));
	
			_line.setHeight(1);
	
			_line.setForecolor(Color.gray);
	
			headerBand.addElement(_line);
		}
	}

	/**
	 * Add the calculated field
	 * 
	 * @param pColumn
	 * @throws ReportException
	 */
	private void addExpression(ReportColumn pColumn) throws ReportException {

		if (pColumn == null) {
			return;
		}

		// The sum goes into the matching group's own footer band.
		addExpressionInGroup(pColumn, null);
		
		if (pColumn.getCalcType() != null
				&& pColumn.getCalcType().intValue() != 6) {

			return;

		}
	}

	/**
	 * Add the calculated field in group footer
	 * 
	 * @param pColumn
	 * @throws ReportException
	 */
	private void addExpressionInGroup(ReportColumn pColumn, JRDesignBand containerBand) throws ReportException {
		if (reportGroups == null || pColumn == null) {
			return;
		}

		// Matches when the group's field name contains the column's field name, unlike
		// addDetailInGroup, which matches on the group name.
		int index = 0;
		boolean columnFound = false;
		for (RCReportGroup rcGroup : reportGroups) {
			
			if (rcGroup.getFieldName().contains(pColumn.getFieldName())) {
				columnFound = true;
				break;
			}
			index++;
		}

		if (columnFound ) {
			// Only groups that ask for replicated calculations get the sum, and only for columns
			// with a calc type.
			if (reportGroups.get(index).doReplicateCalcInGroup()) {
				try {			
					RCReportExpression _repExpr = null;
					if (pColumn.getCalcType() != null) {
						
						// Without a container band the footer of the matched group is used.
						JRDesignBand groupFooter = ((containerBand != null) ? containerBand : gFooterBands.get(index));
						_repExpr = new RCReportExpression(pColumn.getCalcType());
	
						RCReportStyle _repStyle = _repExpr.getStyle();
	
						String _name = "ExpressionGroup" + _repStyle.getFontName()
								+ _repStyle.getFontSize() + _repStyle.isBold()
								+ _repStyle.isItalic() + _repStyle.isUnderline();
	
						JRDesignStyle _expressionFontStyle = createNewFontStyle(jasperDesign, _repStyle, _name);
						
						JRDesignExpression _expression0 = new JRDesignExpression();
						_expression0.setText("0");
						
						JRDesignVariable _var = new JRDesignVariable();
		
						// Any '$' in the field name becomes 'S', so the name written into the
						// $V{...} text has no '$'; for example, "a$b" gives "GROUPaSb".
						_var.setName("GROUP" + pColumn.getFieldName().replace('$', 'S'));
		
						_var.setCalculation(getJasperCalcType(_repExpr.getType()));
						
						_var.setExpression(groups.get(index).getExpression());
						
						_var.setValueClass(Integer.class);
						
						_var.setResetGroup(groups.get(index));
						
						// Starts at 0 in each group and becomes the group's count variable.
						_var.setInitialValueExpression(_expression0);
						
						_var.setResetType(ResetTypeEnum.GROUP);
						
						groups.get(index).setCountVariable(_var);
			
						jasperDesign.addVariable(_var);
			
						JRDesignExpression _expression2 = new JRDesignExpression();
						
						// Prints the expression's type text, a space and the value.
						_expression2
								.setText("\"" + _repExpr.getTypeText() + " \" + $V{"+ "GROUP" + pColumn.getFieldName().replace('$', 'S') + "}");
			
						JRDesignTextField _exprField = new JRDesignTextField();
			
						_exprField.setMode(ModeEnum.OPAQUE);
			
						_exprField.setExpression(_expression2);
			
						_exprField.setX(columnStartPoint);
			
						_exprField.setY(5);
			
						_exprField.setWidth(pColumn.getWidth());
			
						_exprField.setHeight(pColumn.getHeight());
			
						_exprField.setStyle(_expressionFontStyle);
			
						_exprField.setPositionType(PositionTypeEnum.FLOAT);
			
						_exprField
								.setVerticalAlignment(getJasperVerticalAlignment(_repStyle
										.getVerticalAlignment()));
			
						_exprField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
						
						_exprField.setEvaluationTime(EvaluationTimeEnum.NOW);
			
						if(_repStyle.getPattern() != null) {
							_exprField.setPattern(_repStyle.getPattern());
						}
						
						// Dashed rules at y 2 and y 22 frame the value at y 5. They run from the
						// column's x to the right margin: starting at 130 on portrait, the width
						// is 595 - 130 - 40 = 425.
						JRDesignLine _exprL1 = new JRDesignLine();
						
						_exprL1.setX(columnStartPoint);
			
						_exprL1.setY(2);
			
						_exprL1.setWidth(reportPageWidth - columnStartPoint - jasperDesign.getLeftMargin() - jasperDesign.getRightMargin());
			
						_exprL1.setHeight(1);
			
						_exprL1.setPositionType(PositionTypeEnum.FLOAT);
			
						_exprL1.getLinePen().setLineStyle(LineStyleEnum.DASHED);
			
						JRDesignLine _exprL2 = new JRDesignLine();
						
						_exprL2.setX(columnStartPoint);
			
						_exprL2.setY(20+2);
			
						_exprL2.setWidth(reportPageWidth - columnStartPoint - jasperDesign.getLeftMargin() - jasperDesign.getRightMargin());
			
						_exprL2.setHeight(1);
			
						_exprL2.setPositionType(PositionTypeEnum.FLOAT);
			
						_exprL2.getLinePen().setLineStyle(LineStyleEnum.DASHED);
						groupFooter.addElement(_exprL1);
						groupFooter.addElement(_exprField);
						groupFooter.addElement(_exprL2);
					}
					
				} catch (JRException _e) {
			
					log4j.error("", _e);
			
					// A refused variable turns into a ReportException.
					throw new ReportException(_e.getMessage());
			
				}
			}
		}
	}

	
	/**
	 * Shows the design of the report (design viewer)
	 */
	public void showDesign(int pReportType) throws ReportException {

		try {

			// Builds the layout with the given type, then opens the design viewer at 800 by 700.
			initializeLayout(pReportType);

			JasperDesignViewer _viewer = new JasperDesignViewer(jasperDesign);

			_viewer.setSize(800, 700);

			_viewer.setVisible(true);

		} catch (JRException _e) {

			log4j.error("Exception Displaying Design Viewer: ", _e);

			throw new ReportException(
					"Exception Displaying Design Viewer: " + _e.getMessage());

		}

	}

	/**
	 * Shows the report in the report viewer
	 */
	public void showViewer(int pReportType) throws ReportException {

		try {
			initializeLayout(pReportType);

			// Fills through populateReport, so sub reports are merged.
			jasperPrint = populateReport(pReportType);

			if (log4j.isDebugEnabled()) {

				log4j.debug("Created JasperPrint.........");

			}

			// Renumbers the merged print from 1 to the total, since pages appended from sub
			// reports keep the numbers of their own fill. A failure on one page is only printed.
			int total = jasperPrint.getPages().size();
			int i=1;
			for (JRPrintPage page : jasperPrint.getPages()) {
				try {
					setCopyTextOnJasperPrint(page, i++, total);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The second argument makes closing the viewer exit the JVM.
			JasperViewer _viewer = new JasperViewer(jasperPrint, true);

			_viewer.setVisible(true);

			if (log4j.isDebugEnabled()) {

				log4j.debug("Created JasperViewer.........");

			}

		} catch (JRException _e) {

			log4j.error("Error creating PDF: " + _e.getMessage());

			_e.printStackTrace();

			throw new ReportException(_e.getMessage());

		}

	}

	/**
	 * Creates a PDF from the specified jasper report
	 * 
	 * @param pFileName
	 *            (the path and file name of the pdf file to save the report to)
	 * @throws ReportException
	 */
	public void createPDF(String pFileName) throws ReportException {

		if (log4j.isDebugEnabled()) {

			log4j.debug("\nCreating PDF................");

		}

		try {

			// Uses layout type 0 and fills this design alone; sub reports are merged only by
			// populateReport.
			initializeLayout(0);

			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

			if (log4j.isDebugEnabled()) {

				log4j.debug("Created JasperReport........");

			}

			jasperPrint = JasperFillManager.fillReport(jasperReport, parameters,
					dataSource);

			if (log4j.isDebugEnabled()) {

				log4j.debug("Created JasperPrint.........");

			}

			if (log4j.isDebugEnabled()) {

				log4j.debug("PDF File Name.........     : " + pFileName);

			}

			// Creates the output directory before the export.
			checkFilePathExists(pFileName);

			JasperExportManager.exportReportToPdfFile(jasperPrint, pFileName);

			if (log4j.isDebugEnabled()) {

				log4j.debug("Printed to PDF..............");

			}

		} catch (JRException _e) {

			log4j.error("Error creating PDF: " + _e.getMessage());

			_e.printStackTrace();
			
			throw new ReportException(_e.getMessage());
		}

	}

	/**
	 * Creates HTML from the specified jasper report
	 * 
	 * @param pFileName
	 *            (the path and file name of the html file to save the report to)
	 * @throws ReportException
	 */
	public void createHTML(String pFileName) throws ReportException {

		createHTML(pFileName, 1);

	}

	/**
	 * Creates HTML from the specified jasper report
	 * 
	 * @param pFileName
	 *            (the path and file name of the html file to save the report to)
	 * @param pHTMLReportType
	 * @throws ReportException
	 */
	public void createHTML(String pFileName, int pHTMLReportType) throws ReportException {

		htmlReportType = pHTMLReportType;

		if (log4j.isDebugEnabled()) {

			log4j.debug("\nCreating HTML..................");

		}

		String _reportOnDisk = null;

		try {

			// Uses layout type 4; htmlReportType was set first because the column band reads it.
			initializeLayout(4);

			// Compiled to a file named after the report in the temp directory, then filled from
			// that file and deleted in the finally block.
			_reportOnDisk = tmpPath + reportName + ".jasper";

			checkFilePathExists(_reportOnDisk);

			JasperCompileManager.compileReportToFile(jasperDesign, _reportOnDisk);

			if (log4j.isDebugEnabled()) {

				log4j.debug("Compiled Report................:" + _reportOnDisk);

			}

			checkFilePathExists(pFileName);

			jasperPrint = JasperFillManager.fillReport(_reportOnDisk, parameters, dataSource);

			JRHtmlExporter exporter = new JRHtmlExporter();

			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);

			exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, pFileName);

			exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.TRUE);

			exporter.setParameter(JRHtmlExporterParameter.IS_OUTPUT_IMAGES_TO_DIR, Boolean.TRUE);

			// HTML type 2 writes nothing between pages and removes empty space between rows.
			if (htmlReportType == 2) {
				exporter.setParameter(JRHtmlExporterParameter.BETWEEN_PAGES_HTML, "");
				exporter.setParameter(JRHtmlExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
			}

			// Get the path to the deploy directory.
			File _deployPath = new File(System.getProperty("oware.home") + File.separator 
					+ "jboss-3.2.7" + File.separator 
					+ "server" + File.separator 
					+ "oware" + File.separator 
					+ "deploy" + File.separator
					+ "oware.ear" + File.separator 
					+ "oware.war" + File.separator 
					+ "html" + File.separator 
					+ "jasperreports");

			if (log4j.isDebugEnabled()) {

				log4j.debug("_deployPath: " + _deployPath.getAbsolutePath());

			}

			// Images are written into a deploy directory under the home directory, and the HTML
			// refers to them through the fixed URI path below.
			exporter.setParameter(JRHtmlExporterParameter.IMAGES_DIR, _deployPath);

			String _imageURI = "/oware/html/jasperreports/";

			if (log4j.isDebugEnabled()) {

				log4j.debug("_imageURI: " + _imageURI);

			}

			exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, _imageURI);

			exporter.exportReport();

			if (log4j.isDebugEnabled()) {

				log4j.debug("Report Run.....................:" + pFileName);

			}

		} catch (JRException _e) {

			log4j.error("Error creating HTML: " + _e.getMessage());

			_e.printStackTrace();

			throw new ReportException(_e.getMessage());

		} finally {

			// When the layout failed before the path was set, deleteFile gets null, the File
			// constructor throws, and deleteFile returns false.
			deleteFile(_reportOnDisk);

		}

		if (log4j.isDebugEnabled()) {

			log4j.debug("Done Creating HTML...............");

		}

	}

	/*
	 * delete the specified file
	 */
	private boolean deleteFile(String pFileName) {

		try {

			File _file = new File(pFileName);

			// A file that cannot be removed is logged.
			if (_file.delete()) {

				return true;

			} else {

				log4j.error("Error: Unable to remove file: "
						+ pFileName);

				return false;

			}

		} catch (Exception _e) {

			_e.printStackTrace();

			return false;

		}

	}

	/**
	 * Makes the folder of the file when it does not exist yet.
	 */
	private boolean checkFilePathExists(String pFilePath) {

		// Works on the absolute path's directory part, so "/out/r.pdf" gives "/out". A path whose
		// last separator is at index 0 needs nothing made.
		String _absPath = new File(pFilePath).getAbsolutePath();

		int index = _absPath.lastIndexOf(File.separator);

		if (index > 0) {

			return initPath(_absPath.substring(0, index));

		} else {

			return true;

		}

	}

	private boolean initPath(String pTmpPath) {

		try {

			File _tmpFile = new File(pTmpPath);

			// Existing directories are left alone. Missing ones are created with their parents,
			// and a failure to create them is logged.
			if (_tmpFile.exists()) {

				return true;

			} else {

				if (_tmpFile.mkdirs()) {

					return false;

				} else {

					log4j.error("Unable to create Directory: " + pTmpPath);

					return false;

				}

			}

		} catch (Exception _e) {

			_e.printStackTrace();

			return false;

		}

	}

	/**
	 * @return the parameters
	 */
	public Map<String, Object> getParameters() {
		// Returns the live map, so changes made by the caller reach the next fill.
		return parameters;
	}

	/**
	 * @return the dataSource
	 */
	public ReportDataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Maps the style alignment codes 1, 2, 4 and 8 to centre, justified, left and right; any other
	 * code gives left.
	 */
	private HorizontalAlignEnum getJasperHorizontalAlignment(int pAlignment) {

		switch (pAlignment) {

		case 1: {

			return HorizontalAlignEnum.CENTER;
		}

		case 2: {

			return HorizontalAlignEnum.JUSTIFIED;

		}

		case 4: {

			return HorizontalAlignEnum.LEFT;
		}

		case 8: {

			return HorizontalAlignEnum.RIGHT;

		}

		default: {

			return HorizontalAlignEnum.LEFT;
		}
		}

	}

	/**
	 * Maps codes 16, 32 and 64 to bottom, middle and top; any other code gives top.
	 */
	private VerticalAlignEnum getJasperVerticalAlignment(int pAlignment) {

		switch (pAlignment) {

		case 16: {

			return VerticalAlignEnum.BOTTOM;
		}

		case 32: {

			return VerticalAlignEnum.MIDDLE;

		}

		case 64: {

			return VerticalAlignEnum.TOP;
		}

		default: {

			return VerticalAlignEnum.TOP;
		}
		}
	}

	/**
	 * Maps calc type codes to JasperReports calculations. Code 6 gives NOTHING, and unknown codes
	 * give COUNT.
	 */
	private CalculationEnum getJasperCalcType(int pType) {

		switch (pType) {

		case 2: {

			return CalculationEnum.AVERAGE;
		}

		case 3: {

			return CalculationEnum.COUNT;

		}

		case 4: {

			return CalculationEnum.HIGHEST;
		}

		case 5: {

			return CalculationEnum.LOWEST;
		}

		case 1: {

			return CalculationEnum.SUM;
		}

		case 9: {

			return CalculationEnum.VARIANCE;
		}

		case 7: {

			return CalculationEnum.STANDARD_DEVIATION;
		}

		case 6: {

			return CalculationEnum.NOTHING;
		}

		case 8: {

			return CalculationEnum.SYSTEM;
		}

		default: {

			return CalculationEnum.COUNT;

		}

		}
	}

	private void addLastPageFooter() {

		JRDesignBand _lastPageFooterBand = new JRDesignBand();

		_lastPageFooterBand.setHeight(60);

		if (log4j.isDebugEnabled()) {
			log4j.debug("Creating JRDesignBand for _lastPageFooterBand Height = "
							+ _lastPageFooterBand.getHeight());
		}

		JRDesignStyle _pageFontStyle = new JRDesignStyle();

		_pageFontStyle.setBold(true);

		_pageFontStyle.setPdfFontName(BOLD_FONT);
		
		_pageFontStyle.setName("footerCountFontstyle" + fontStyleCounter++);

		try {

			jasperDesign.addStyle(_pageFontStyle);
			
		} catch (JRException e) {
			e.printStackTrace();
		}

		JRDesignExpression _totalRowExpression = new JRDesignExpression();

		// REPORT_COUNT, evaluated when this footer prints on the last page, gives the number of
		// rows in the whole report.
		_totalRowExpression
				.setText("\"There are \" +  $V{REPORT_COUNT}.intValue() + \" records on this report.\"");

		// The text is 250 + 30 + 290 = 570 wide on portrait and 350 + 30 + 390 = 770 on landscape,
		// centred from x 0.
		int _1w = 250;

		int _3s = 290;

		if (reportOrientation == OrientationEnum.LANDSCAPE) {

			_1w = 350;
			_3s = 390;
		}

		JRDesignTextField _totalRowField = new JRDesignTextField();

		_totalRowField.setMode(ModeEnum.OPAQUE);

		_totalRowField.setWidth(_1w + 30 + _3s);

		_totalRowField.setHeight(15);

		_totalRowField.setX(0);

		_totalRowField.setY(15);

		_totalRowField.setStyle(_pageFontStyle);

		_totalRowField.setHorizontalAlignment(net.sf.jasperreports.engine.type.HorizontalAlignEnum.CENTER);

		_totalRowField.setStretchType(StretchTypeEnum.NO_STRETCH);

		_totalRowField
				.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);

		_totalRowField.setExpression(_totalRowExpression);

		_totalRowField.setEvaluationTime(EvaluationTimeEnum.NOW);
	
	
		if(isCopyrightImplemented){
			JRDesignStyle _copyrightFontStyle = new JRDesignStyle();
			_copyrightFontStyle.setBold(true);
			_copyrightFontStyle.setFontSize(8);
			_copyrightFontStyle.setName("copyright Font style" + fontStyleCounter++);
			JRDesignStaticText _copyrightText = new JRDesignStaticText();
			_copyrightText.setText(genericCopyright);					
			_copyrightText.setForecolor(Color.BLACK);			
			_copyrightText.setWidth(600);			
			_copyrightText.setHeight(12);
			_copyrightText.setX(5);			
			_copyrightText.setY(30);			
			_copyrightText.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
			_copyrightText.setStretchType(StretchTypeEnum.NO_STRETCH);		
			_copyrightText.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);		
			_copyrightText.setStyle(_copyrightFontStyle);	
			_lastPageFooterBand.addElement(_copyrightText);
			// The style is renamed before it is added, so the design holds it under this second
			// name.
			_copyrightFontStyle.setName("copyright last page footer Font style" + fontStyleCounter++);
			try {
				if (log4j.isDebugEnabled()) {
					log4j.debug("initPageHeader() About to add font style, " + _copyrightFontStyle + ", to the report design");
				}
				jasperDesign.addStyle(_copyrightFontStyle);
			} catch (JRException _e) {
				log4j.error("", _e);
			}
		}
		
		_lastPageFooterBand.addElement(_totalRowField);

		jasperDesign.setLastPageFooter(_lastPageFooterBand);

	}

	public void showLastPageFooter(boolean pShowLastPageFooter) {

		// Read only by initializeLayout, so it must be set before the first layout call.
		doShowLastPageFooter = pShowLastPageFooter;

	}

	/**
	 * Prints the report directly to the default printer
	 */
	public void printReport() throws ReportException {

		if (log4j.isDebugEnabled()) {

			log4j.debug("printReport(): Entering");

		}

		try {

			// Uses layout type 0 and fills this design alone.
			initializeLayout(0);

			if (log4j.isDebugEnabled()) {

				log4j.debug("printReport(): created PDF Layout");

			}

			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

			if (log4j.isDebugEnabled()) {

				log4j.debug("printReport(): created jasperReport");

			}

			jasperPrint = JasperFillManager
					.fillReport(jasperReport, parameters, dataSource);

			if (log4j.isDebugEnabled()) {

				if (log4j.isDebugEnabled()) {

					log4j.debug("printReport(): created jasperPrint");

				}

			}

			// Passes the page range from index 0 to the last page, size minus 1.
			ReportPrinter.printPages(jasperPrint, 0,
					(jasperPrint.getPages().size() - 1), true);

		} catch (JRException _e) {

			log4j.error("Error printing report: " + _e.getMessage());

			_e.printStackTrace();

			throw new ReportException(_e.getMessage());

		}

		if (log4j.isDebugEnabled()) {

			log4j.debug("printReport(): Leaving");

		}

	}

	/**
	 * Exports the report to the given file in the requested format
	 * 
	 * @param pExportFile the file to export the report to
	 * @param pReportType the report type
	 * @return the path of the exported report
	 * @throws ReportException
	 * @throws ReportValidationException
	 */
	public String exportReport(File pExportFile, int pReportType) throws ReportException, ReportValidationException {

		if (log4j.isDebugEnabled()) {
			log4j.debug("exportReport(): Entering");
		}

		try {
			// The collection branch fills through populateReport, so sub reports are merged. The
			// other branch verifies the layout first, which runs the design checks for type 0.
			if (isReportCollection) {
				jasperPrint = populateReport(pReportType);

				String _fileName = ReportExporter.exportReport(pExportFile, pReportType, jasperPrint, parameters);

				if (log4j.isDebugEnabled()) {
					log4j.debug("exportReport(): exported report: " + _fileName);
				}

				exportPath = _fileName;
			} else {
				verifyReportLayout(pReportType);

				if (log4j.isDebugEnabled()) {
					log4j.debug("exportReport(): created PDF Layout");
				}

				JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

				jasperPrint = ReportExporter.populateReport(jasperReport, parameters, dataSource);

				String _fileName = ReportExporter.exportReport(pExportFile, pReportType, jasperPrint, parameters);

				if (log4j.isDebugEnabled()) {
					log4j.debug("exportReport(): exported report: " + _fileName);
				}

				exportPath = _fileName;
			}
			return exportPath;
		} catch (JRException _e) {

			log4j.error("Error exporting report: " + _e.getMessage());

			_e.printStackTrace();

			throw new ReportException(_e.getMessage());

		} catch (ReportValidationException rve) {

			log4j.debug("exportReport(): Layout validation error.");

			// Validation errors pass through unchanged; every other failure becomes a
			// ReportException.
			throw rve;

		} catch (Exception e1) {

			log4j.error("Error exporting report: " + e1.getMessage());

			e1.printStackTrace();

			throw new ReportException(e1.getMessage());

		}
	}

	/**
	 * Compiles the report design
	 * 
	 * @return the compiled report
	 * @throws ReportException
	 */
	public JasperReport compileReport() throws ReportException {

		JasperReport jasperReport = null;

		try {

			// Compiles the design as it stands without calling initializeLayout, so a layout call
			// must come first for a complete report.
			jasperReport = JasperCompileManager.compileReport(jasperDesign);

			return jasperReport;

		} catch (JRException _e) {

			log4j.error("Error exporting report: " + _e.getMessage());

			_e.printStackTrace();

			throw new ReportException(_e.getMessage());

		}
	}

	public void setAutoRowSplit(boolean pAutoRowSplit) {
		// Read by initColumns, so it must be set before the first layout call.
		rowSplit = pAutoRowSplit;
	}

	/**
	 * Sets the paramater variables for this report.  The map should be of type <String, Object> where 
	 * the key is the parameter's name.
	 * If the key already exists in the parameters Map, it will be overwritten with the new value
	 * @param pMap a Map of parameters
	 */
	public void addParameters(Map<String, Object> pMap) {
		if (log4j.isDebugEnabled()) {

			log4j.debug("addParameters(java.util.Map pMap): " + pMap);

		}
		
		// Existing keys are overwritten. An "IS_GROUPED" key also turns off the single-group
		// layout.
		parameters.putAll(pMap);
	}

	/**
	 * Sets data info for the report title
	 * 
	 * @param pReportTitleParams
	 */
	public void setReportTitleParams(IReportTitle pReportTitleParams) {
		// Null is ignored. The title band uses these values only when they are set before the
		// first layout call.
		if(pReportTitleParams != null) {
			titleParams = pReportTitleParams;
			title = pReportTitleParams.getTitle();
			subTitle = pReportTitleParams.getSubtitle();
		}
		
	}

	/** 
	 * Adds a chart image to be attached to the report
	 * 
	 * @param pChartImage  the chart; its chart object should be a JFreeChart or a byte[]
	 */
	public void addChart(IRCBaseChart pChartImage) {
		if (log4j.isDebugEnabled()) {
			log4j.debug("addChart() " + pChartImage);
		}
		if (chartImages == null) {
			chartImages = Maps.newHashMap();
		}
		// Keyed by the number of charts added before, so every chart keeps its own key.
		String chartId = "RCReportChart" + chartImages.size();
		chartImages.put(chartId, pChartImage);
		// A renderer is put in parameters now; initChartImage replaces it with a fresh one under
		// the same key when the layout is built.
		Object _chart =  pChartImage.getChart();
		if(_chart instanceof JFreeChart) {
			
			JCommonDrawableRenderer _image = new JCommonDrawableRenderer((JFreeChart) _chart);
			
			parameters.put(chartId, _image);
			
		}else if(_chart instanceof byte[]) {
			
			JRImageRenderer _image = JRImageRenderer.getInstance((byte[])_chart);
			
			parameters.put(chartId, _image);
			
		}else {
			if (log4j.isDebugEnabled()) {
				log4j.debug("addChart() chartImage of class type " + chartImages.getClass().getName());
			}
		}
	}
	
	/**
	 * Gives styles a font name, PDF font and encoding chosen from the default locale's language.
	 * Japanese and English have descriptors, and any other language gets the English one.
	 */
	class UnicodeFontFactory {
		private HashMap<String, UnicodeDescriptor> unicodeMap = new HashMap<String, UnicodeDescriptor>();
		/**
		 * Interned so that the == comparisons with the literal "en" below hold, since string
		 * literals are interned too.
		 */
		private final String LANG = Locale.getDefault().getLanguage().intern(); 
		private UnicodeDescriptor defaultUnicode = null;
		/**
		 * Name of the default style; getDefaultFontStyle looks for existing styles whose names end
		 * with it.
		 */
		private final String DEFAULT_FONT_NAME = "Arial_Default";
		
		private class UnicodeDescriptor {

			String pdfFont;
			String fontName;
			String encoding;
			
			UnicodeDescriptor(String pFontName, String pPdfFont, String pEncoding) {
				fontName = pFontName;
				pdfFont = pPdfFont;
				encoding = pEncoding;
			}
			
		}
		
		UnicodeFontFactory() {
			unicodeMap.put("ja", new UnicodeDescriptor("Arial Unicode MS", "com/obviro/redcell/report/MSMINCHO.TTF", "Identity-H"));
			unicodeMap.put("en", new UnicodeDescriptor("Arial", "Helvetica", "Cp1252"));
			defaultUnicode = unicodeMap.get(LANG);
			if(defaultUnicode == null) {
				log4j.warn("No unicode descriptors found for : " + LANG + " + defaulting to en");
				defaultUnicode = unicodeMap.get("en");
			}
		}
		
		JRDesignStyle getDefaultFontStyle(JasperDesign design) {
			JRDesignStyle _fontStyle = new JRDesignStyle();
			
			_fontStyle.setName(DEFAULT_FONT_NAME);
			// Marked as the design's default style at size 12, with the font not embedded in PDFs.
			_fontStyle.setDefault(true);
			_fontStyle.setFontName(defaultUnicode.fontName);
			_fontStyle.setFontSize(12);
			_fontStyle.setPdfFontName(defaultUnicode.pdfFont);
			_fontStyle.setPdfEncoding(defaultUnicode.encoding);
			_fontStyle.setPdfEmbedded(false);
			
			try {
				if(design !=null) {
					// Adds this style only when no existing style name ends with the default name.
					// The newly built object is returned whether or not it went into the design,
					// and a null design gets nothing added.
					if(!design.getStylesList().isEmpty()) {
						boolean found = false;
						for(JRStyle style: design.getStylesList()) {
							if(style.getName().endsWith(DEFAULT_FONT_NAME)) {
								found=true;
								break;
							}
						}
						if(!found) {
							design.addStyle(_fontStyle);
						}
						return _fontStyle;
					}
					design.addStyle(_fontStyle);
				}
			} catch (JRException _e) {
				log4j.error("Add style on JasperDesign failed.", _e);
	
			}
			
			return _fontStyle;
		}
		
		JRDesignStyle newFontStyle(JasperDesign design, RCReportStyle pStyle, String pName) {
			JRDesignStyle _fontStyle = new JRDesignStyle();
			
			// The outer counter is appended, so equal base names from different callers still
			// differ.
			_fontStyle.setName(pName + fontStyleCounter++);

			// The caller's font name is used only under English; other languages take the
			// descriptor's font.
			if ((pStyle.getFontName() != null) && (LANG == "en")) {
				_fontStyle.setFontName(pStyle.getFontName());
			} else {
				_fontStyle.setFontName(defaultUnicode.fontName);
			}

			_fontStyle.setUnderline(pStyle.isUnderline());

			_fontStyle.setBold(pStyle.isBold());

			_fontStyle.setItalic(pStyle.isItalic());

			// Under English, the PDF font follows the bold and italic flags, and plain text gets
			// no PDF font name. Other languages use the descriptor's PDF font whatever the flags.
			if (LANG == "en") {
				if (pStyle.isBold() && pStyle.isItalic()) {
					_fontStyle.setPdfFontName(BOLD_ITALIC_FONT);
				} else if (pStyle.isBold()) {
					_fontStyle.setPdfFontName(BOLD_FONT);
				} else if (pStyle.isItalic()) {
					_fontStyle.setPdfFontName(ITALIC_FONT);
				}
			} else {
				_fontStyle.setPdfFontName(defaultUnicode.pdfFont);
			}

			_fontStyle.setPdfEncoding(defaultUnicode.encoding);

			// A size of -1 or less leaves the size unset.
			if (pStyle.getFontSize() > -1) {
				_fontStyle.setFontSize(pStyle.getFontSize());
			}
			
			if (log4j.isDebugEnabled()) {
				log4j.debug("newFontStyle() About to add font style, " + _fontStyle + ", to the report design");
			}
			try {
				design.addStyle(_fontStyle);
			} catch (JRException _e) {
				log4j.error("Add style on JasperDesign failed.", _e);
			}
			
			return _fontStyle;
		}
	}
	
	public static void main(String[] args) {
		// Prints the default locale and language, the same language the font factory reads, so one
		// can check which descriptor it will pick.
		Locale _locale = Locale.getDefault();
		String _language = _locale.getLanguage();
		System.out.println("_locale: " + _locale);
		System.out.println("_language: " + _language);
		System.out.println("JAPANESE locale: " + Locale.JAPANESE);
		System.out.println("JAPAN locale: " + Locale.JAPAN);
		System.out.println("ja locale: " + new Locale("ja","", "").getLanguage());
	}
	
	public boolean verifyReportLayout(int reportType) throws ReportValidationException {
	
		try {
			// Builds the layout with the given type, and then checks the design with verifyDesign
			// only for type 0.
			initializeLayout(reportType);
						
			if (log4j.isDebugEnabled()) {
				log4j.debug("verifyReportLayout(): verifying PDF Layout");
			}
			
			if(reportType == 0){
				Collection<JRValidationFault> errors = JasperCompileManager.verifyDesign(jasperDesign);
				
				if(errors != null && errors.size()>0){
					List<String> errMsgs = new ArrayList<String>();
					// Each fault's message goes into the exception's list.
					for(JRValidationFault fault : errors){
						errMsgs.add(fault.getMessage());				
					}	
					throw new ReportValidationException("Report Validation Error", errMsgs);
				}
				
			}
				
		} catch (ReportException re) {
			// A layout ReportException keeps its message and errors, while any other failure gives
			// an empty message list.
			throw new ReportValidationException(re.getMessage(), re.getErrors());
			
		} catch (ReportValidationException rve) {
			throw rve;
			
		} catch (Exception e) {
			List<String> msgs = new ArrayList<String>();
			throw new ReportValidationException("Error: " + e.getMessage(), msgs);
		}
		
		return true;
	}

	public String getExportedPath(){
		return exportPath;
	}
	
	public void addSubReport(IReportDesign subreport) {
		if(subReports == null) {
			subReports = new ArrayList<IReportDesign>();
		}
		subReports.add(subreport);
		// Marks this design as a collection, so exportReport and populateReport merge the sub
		// reports.
		isReportCollection = true;
		if(jasperDesign != null) {
		}
	}

	public String getReportName() {
		return reportName;
	}

	@Override
	public JasperPrint populateReport(int reportType) throws ReportException {
		JasperPrint parent = null;
		boolean hasTOC = showDetails;
		try {
			// Fills this design too. With sub reports, its pages are dropped and the print serves
			// as the container, whose page setup came from the first sub report.
			initializeLayout(reportType);
			JasperReport jReport = JasperCompileManager.compileReport(jasperDesign);
			parent = populateReport(jReport, parameters, dataSource);

			if (isReportCollection && subReports != null) {
				parent.getPages().clear();
				// With a table of contents, page 1 is reserved for it.
				int currentPage = hasTOC ? 1 : parent.getPages().size();
				int totalPages = currentPage;
				for (IReportDesign design : subReports) {
					// Every sub report must be a DesignImpl. One that is already filled, or was
					// given a print through setJasperPrint, is reused as is.
					JasperPrint tempPrint = ((DesignImpl) design).getJasperPrint();
					
					if (tempPrint == null) {
						tempPrint = design.populateReport(reportType);
					}
					appendPrint(parent, tempPrint, currentPage, totalPages);
					if (hasTOC) {
						IReportTitle titleParms = design.getReportTitleParams();
						if (titleParms != null) {
							// Each entry points at the page after the counter: with one contents
							// page the first sub report is on page 2, and after a 3-page sub
							// report the counter is 4, so the next entry is page 5.
							addTableOfContentsEntry(currentPage + 1, titleParms.getTitle(), titleParms.getSubtitle());
							currentPage += tempPrint.getPages().size();
						}
					}
				}
				if (hasTOC && parent.getPages() != null && tocDesign != null) {
					// The contents pages are put in front of all sub-report pages.
					parent.getPages().addAll(0, tocDesign.getPages());
				}
			}

		} catch (JRException e) {
			e.printStackTrace();		
			throw new ReportException(e.getMessage());
		}
		return parent;
	}

	private void appendPrint(JasperPrint primary, JasperPrint child, int currentPage, int totalPages) {
		if (primary != null && child != null) {
			// Copies the child's page list first, then appends each page to the parent in order.
			List<JRPrintPage> pages = new ArrayList<JRPrintPage>(child.getPages());
				for (int count = 0; count < pages.size(); count++) {
					JRPrintPage page = pages.get(count);
					primary.addPage(page);
				}
		} 
	}
	
	private void setCopyTextOnJasperPrint(JRPrintPage page, 
			int currentCopy, 
			int totalCopy) throws Exception {
		// Rewrites only text elements whose key matches one of the page-number keys, ignoring
		// case, using currentCopy and totalCopy.
		List<JRPrintElement> elemList = page.getElements();
		for (int j = 0; j < elemList.size(); j++) {
			if (elemList.get(j) instanceof JRTemplatePrintText) {
				JRTemplatePrintText elem = (JRTemplatePrintText)elemList.get(j); 
				if ("CURRENT_PAGE_NUMBER".equalsIgnoreCase(elem.getKey())) {
					elem.setText(String.valueOf(currentCopy));
				} else if ("TOTAL_PAGE_NUMBER".equalsIgnoreCase(elem.getKey())) {
					elem.setText(String.valueOf(totalCopy));
				}
			}
		}
	}
	
	private JasperPrint populateReport(JasperReport pJasperReport, 
                 Map<String, Object> pParameters,
                 JRDataSource pDataSource) throws ReportException {
		try {
			// Fills with the given map and source, and turns a fill error into a ReportException
			// with its message.
			return JasperFillManager.fillReport(pJasperReport
									, pParameters
									, pDataSource);
		} catch (JRException _e) {
			_e.printStackTrace();
			throw new ReportException(_e.getMessage());
		}
		
	}
	
	private void addTableOfContentsEntry(int currentPage, String title, String subTitle) {
		// Built on the first entry from this design's orientation and name, the title data, the
		// run date, a default style not added to any design, and the branding settings.
		if (tocDesign == null) {
			tocDesign = new TableOfContentsDesign(jasperDesign.getOrientationValue(),
					jasperDesign.getName(),
					titleParams,
					runDate,
					createDefaultFontStyle(null),
					doShowBrandingImage,
					brandingImageBlob);
		}
		tocDesign.addReport(currentPage, title, subTitle);
	}

	@Override
	public JasperDesign getDesign() {
		return jasperDesign;
	}
	
	public JRDataSource getDatasource(){
		// Same object as getDataSource, typed as the JasperReports interface.
		return dataSource;
	}

	@Override
	public IReportTitle getReportTitleParams() {
		return titleParams;
	}

	public void showDetails(boolean showDetails) {
		// Turns on the table of contents in populateReport.
		this.showDetails = showDetails;
		
	}

	public void setDataOnly(boolean dataOnly) {
		// Read by initializeLayout, so it must be set before the first layout call.
		this.dataOnly = dataOnly;
	}

	public JasperPrint getJasperPrint() {
		return jasperPrint;
	}

	public void setJasperPrint(JasperPrint jasperPrint) {
		// A print set here is reused when this design is a sub report in another design's
		// populateReport.
		this.jasperPrint = jasperPrint;
	}
	
	
	
	public Integer getVersion() {
		
		return version;
	}

	public void setVersion(Integer version) {
		
		this.version=version;
		
	}
	
	public void setGroupOnFirstAttribute(boolean isGrouped) {
		// Read while the columns are laid out, so it must be set before the first layout call.
		groupOnFirstAttr = isGrouped;
	}

}
