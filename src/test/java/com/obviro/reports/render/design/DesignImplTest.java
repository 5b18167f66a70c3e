/*
 * Tests for the report jobs of DesignImpl, each run over generated server rows with three columns:
 * Server, Requests and Load. They write HTML, PDF and CSV and build collections with a table of
 * contents, grouped totals, charts, page header positions, branding, layout options, validation
 * and compilation. Each result is checked from text extracted from the written file or from the
 * elements of the filled JasperPrint. Files go under the folder of file(), and any system property
 * a test sets is cleared in finally.
 */
package com.obviro.reports.render.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obviro.reports.api.IReportDataProvider;
import com.obviro.reports.api.RCReportGroup;
import com.obviro.reports.api.RCReportStyle;
import com.obviro.reports.api.ReportColumn;
import com.obviro.reports.api.chart.IRCBaseChart;
import com.obviro.reports.api.chart.model.ChartAttributeInfo;
import com.obviro.reports.api.exceptions.ReportException;
import com.obviro.reports.api.exceptions.ReportValidationException;
import com.obviro.reports.api.model.SortType;
import com.obviro.reports.render.ReportTestSupport;
import com.obviro.reports.render.chart.ChartProvider;
import com.obviro.reports.render.datasource.BeanEntityReportDataProvider;
import com.obviro.transport.attributes.DataType;
import com.obviro.transport.beans.BeanEntity;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintLine;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.type.OrientationEnum;

import org.junit.Test;

/**
 * The report jobs of DesignImpl, each run as a caller runs it.
 */
public class DesignImplTest extends ReportTestSupport {

	/**
	 * @return n servers srv000, srv001, ... with a kind and a zone, in reverse name order
	 */
	private static List<BeanEntity> servers(int pCount) {
		// Rows are made in reverse so that sorting on Server shows in the output; i = 7 gives
		// srv007 with 7 requests and load 7.5.
		List<BeanEntity> _rows = new ArrayList<BeanEntity>();
		for (int i = pCount - 1; i >= 0; i--) {
			_rows.add(row("name", String.format("srv%03d", i), "requests", i, "load", i + 0.5));
		}
		return _rows;
	}

	/**
	 * Sorts on the caption "Server", so the output runs srv000 upward.
	 */
	private static IReportDataProvider provider(List<BeanEntity> pRows) {
		return new BeanEntityReportDataProvider(pRows, serverColumns(), sortOn("Server", SortType.ASCENDING));
	}

	private static DesignImpl design(String pTitle, IReportDataProvider pProvider) {
		// The subtitle is the title plus " subtitle", which the contents test looks for.
		DesignImpl _design = new DesignImpl("Servers", pTitle, pProvider, pTitle + " subtitle");
		_design.addColumn("Server", "Server", String.class);
		_design.addColumn("Requests", "Requests", Integer.class);
		_design.addColumn("Load", "Load", Double.class);
		return _design;
	}

	private static DesignImpl design(int pRows) {
		return design("Servers", provider(servers(pRows)));
	}

	private static List<String> texts(JRPrintPage pPage) {
		List<String> _texts = new ArrayList<String>();
		for (JRPrintElement _element : pPage.getElements()) {
			if (_element instanceof JRPrintText) {
				// getFullText is used so that the whole text of each element is compared.
				_texts.add(((JRPrintText) _element).getFullText());
			}
		}
		return _texts;
	}

	private static List<String> texts(JasperPrint pPrint) {
		List<String> _texts = new ArrayList<String>();
		for (JRPrintPage _page : pPrint.getPages()) {
			_texts.addAll(texts(_page));
		}
		return _texts;
	}

	private static int count(String pText, String pPart) {
		// The limit -1 keeps trailing empty pieces, so a match at the very end counts: "aXbX"
		// gives three pieces, so 2 matches. Pattern.quote makes the search literal.
		return pText.split(Pattern.quote(pPart), -1).length - 1;
	}

	private static List<String> matches(String pText, String pRegex) {
		List<String> _matches = new ArrayList<String>();
		Matcher _matcher = Pattern.compile(pRegex).matcher(pText);
		while (_matcher.find()) {
			_matches.add(_matcher.group());
		}
		return _matches;
	}

	private static File png(String pName, int pWidth, int pHeight) throws Exception {
		File _png = file(pName);
		_png.getParentFile().mkdirs();
		// A blank RGB image of the given size is enough wherever only an image file is needed.
		ImageIO.write(new BufferedImage(pWidth, pHeight, BufferedImage.TYPE_INT_RGB), "png", _png);
		return _png;
	}

	private static List<JRPrintImage> images(JRPrintPage pPage) {
		List<JRPrintImage> _images = new ArrayList<JRPrintImage>();
		for (JRPrintElement _element : pPage.getElements()) {
			// Images with no renderable are skipped, so only images that draw something are
			// counted.
			if (_element instanceof JRPrintImage && ((JRPrintImage) _element).getRenderable() != null) {
				_images.add((JRPrintImage) _element);
			}
		}
		return _images;
	}

	@Test
	public void writesPagedHtmlAndContinuousHtmlWithHeadersOnce() throws Exception {
		File _paged = file("html/paged.html");
		File _continuous = file("html/continuous.html");
		// the host's web folder, where the HTML images go
		file("jboss-3.2.7/server/oware/deploy/oware.ear/oware.war/html/jasperreports").mkdirs();

		// 150 rows span several pages, so the paged HTML repeats the column header ("Requests"
		// followed by a tag), while the call with 2 writes one continuous page with the header
		// once.
		design(150).createHTML(_paged.getPath());
		design(150).createHTML(_continuous.getPath(), 2);

		String _pagedText = text(_paged);
		assertTrue(_pagedText.contains("srv000") && _pagedText.contains("srv149"));
		assertTrue(count(_pagedText, "Requests<") > 1);
		String _continuousText = text(_continuous);
		assertTrue(_continuousText.contains("srv000") && _continuousText.contains("srv149"));
		assertEquals(1, count(_continuousText, "Requests<"));
	}

	@Test
	public void exportsEachReportTypeAndRefusesAnUnknownOne() throws Exception {
		File _pdf = file("export/servers.pdf");
		File _csv = file("export/servers.csv");
		File _html = file("export/servers.html");
		_pdf.getParentFile().mkdirs();

		// Each export returns the absolute path of its file; in these tests code 0 writes PDF, 3
		// CSV and 4 HTML.
		assertEquals(_pdf.getAbsolutePath(), design(6).exportReport(_pdf, 0));
		assertEquals(_csv.getAbsolutePath(), design(6).exportReport(_csv, 3));
		assertEquals(_html.getAbsolutePath(), design(6).exportReport(_html, 4));

		assertTrue(pdfText(_pdf).contains("srv005"));
		// The CSV holds plain values: srv005, 5 requests, load 5.5.
		assertTrue(text(_csv).contains("srv005,5,5.5"));
		assertTrue(text(_html).contains("srv005"));
		try {
			design(6).exportReport(file("export/servers.doc"), 9);
			fail();
		} catch (ReportException _e) {
			// An unknown type code fails with a ReportException whose message names the code.
			assertTrue(_e.getMessage().contains("9"));
		}
	}

	private static DesignImpl collection(boolean pShowDetails) {
		// The parent has no rows of its own; its pages come from the two subreports of 3 and 80
		// rows.
		DesignImpl _parent = new DesignImpl("Collection", "All servers",
				new BeanEntityReportDataProvider(new ArrayList<BeanEntity>(), serverColumns()), null);
		_parent.addSubReport(design("First", provider(servers(3))));
		_parent.addSubReport(design("Second", provider(servers(80))));
		_parent.showDetails(pShowDetails);
		return _parent;
	}

	@Test
	public void exportsACollectionWithItsTableOfContents() throws Exception {
		File _withContents = file("collection/contents.pdf");
		File _without = file("collection/plain.pdf");
		_withContents.getParentFile().mkdirs();

		collection(true).exportReport(_withContents, 0);
		collection(false).exportReport(_without, 0);

		List<String> _pages = pdfPages(_withContents);
		List<String> _plain = pdfPages(_without);
		// The table of contents adds exactly one page in front.
		assertEquals(_plain.size() + 1, _pages.size());
		assertTrue(_pages.get(0), _pages.get(0).contains("Contents"));
		// The contents list each title, subtitle and start page: First on page 2 and Second on
		// page 3, because 3 rows fit on one page. "First subtitle" comes before "First" in the
		// regex so the longer text wins.
		assertEquals(Arrays.asList("First", "First subtitle", "2", "Second", "Second subtitle", "3"),
				matches(_pages.get(0), "First subtitle|First|Second subtitle|Second|\\b[23]\\b"));
		assertTrue(_pages.get(1).contains("First") && _pages.get(1).contains("srv002"));
		assertTrue(_pages.get(2).contains("Second") && _pages.get(_pages.size() - 1).contains("srv079"));
		assertTrue(_plain.get(0).contains("First") && !_plain.get(0).contains("Contents"));
		assertTrue(_plain.get(1).contains("Second"));
	}

	private static List<BeanEntity> zonedServers() {
		return new ArrayList<BeanEntity>(Arrays.asList(
				row("kind", "web", "zone", "b", "name", "w1"), row("kind", "db", "zone", "a", "name", "d1"),
				row("kind", "web", "zone", "a", "name", "w2"), row("kind", "db", "zone", "b", "name", "d2"),
				row("kind", "db", "zone", "a", "name", "d3"), row("kind", "web", "zone", "b", "name", "w3")));
	}

	private static DesignImpl zonedDesign() {
		Map<String, com.obviro.reports.api.model.SortPreferenceInfo> _sort = sortOn("Kind", SortType.ASCENDING);
		// Kind is priority 1 through sortOn and Zone priority 2, so rows come grouped by kind,
		// then zone.
		_sort.put("Zone", new com.obviro.reports.api.model.SortPreferenceInfo(2, SortType.ASCENDING));
		DesignImpl _design = new DesignImpl("Zones", "Servers by zone", new BeanEntityReportDataProvider(zonedServers(),
				columns("Kind", "kind", DataType.STRING, "Zone", "zone", DataType.STRING, "Name", "name", DataType.STRING),
				_sort), null);
		return _design;
	}

	private static ReportColumn counted(String pField) {
		ReportColumn _column = new ReportColumn(pField, pField, String.class);
		// In these tests calc type 3 prints a count line, "Count n", in the group footer.
		_column.setCalcType(3);
		return _column;
	}

	@Test
	public void totalsEachGroupInItsOwnFooter() throws Exception {
		DesignImpl _design = zonedDesign();
		_design.setReportGroup(new RCReportGroup("Kind", "Kind", true));
		_design.setReportGroup(new RCReportGroup("Zone", "Zone", true));
		_design.addColumn(counted("Kind"));
		_design.addColumn(counted("Zone"));
		_design.addColumn("Name", "Name", String.class);
		File _pdf = file("groups/zones.pdf");

		_design.createPDF(_pdf.getPath());

		String _text = pdfText(_pdf);
		// Searching after "Name" skips the title and header. Inside db, zone a has d1 and d3
		// (Count 2) and zone b has d2 (Count 1), then the kind total is Count 3; web follows the
		// same pattern.
		assertEquals(Arrays.asList("db", "a", "d1", "d3", "Count 2", "b", "d2", "Count 1", "Count 3", "web", "a", "w2",
				"Count 1", "b", "w1", "w3", "Count 2", "Count 3"),
				matches(_text.substring(_text.indexOf("Name")), "Count \\d|\\b(db|web|[ab]|[dw]\\d)\\b"));
	}

	@Test
	public void laysOutOneLinePerGroupWithItsCount() throws Exception {
		DesignImpl _design = zonedDesign();
		_design.setGroupOnFirstAttribute(true);
		_design.setReportGroup(new RCReportGroup("Kind", "Kind", false));
		_design.addColumn("Kind", "Kind", String.class);
		_design.addColumn(counted("Name"));
		File _pdf = file("groups/single.pdf");

		_design.createPDF(_pdf.getPath());

		String _text = pdfText(_pdf);
		// One line per kind shows the last name of its group and the count: sorted db rows are d1,
		// d3, d2 and web rows are w2, w1, w3, so the lines read d2 3 and w3 3.
		assertEquals(Arrays.asList("Kind", "Name", "Count", "db", "d2", "3", "web", "w3", "3"),
				matches(_text.substring(_text.indexOf("Kind")), "\\b\\w+\\b"));
	}

	@Test
	public void drawsAChartUnderTheTitle() throws Exception {
		DesignImpl _design = design(6);
		List<IRCBaseChart> _pies = new ArrayList<IRCBaseChart>();
		for (int i = 0; i < 2; i++) {
			// Both charts are pies from the same six servers, built with chart type key 16.
			_pies.add(new ChartProvider().createChart(
					new BeanEntityReportDataProvider(servers(6),
							columns("Server", "name", DataType.STRING, "Requests", "requests", DataType.INTEGER)),
					null, Collections.<String, Object> singletonMap("RPT_CHART_TYPE_KEY", 16),
					new ChartAttributeInfo("Server", null, "Requests")));
		}
		_design.addChart(_pies.get(0));
		_design.addChart(_pies.get(1));

		JasperPrint _print = _design.populateReport(0);
		JRPrintPage _first = _print.getPages().get(0);
		// The second chart moves to page 2, so each page holds one image.
		assertEquals(1, images(_print.getPages().get(1)).size());

		List<JRPrintImage> _charts = images(_first);
		assertEquals(1, _charts.size());
		JRPrintElement _title = _first.getElements().get(texts(_first).indexOf("Servers"));
		// The chart has to start below the title text and be over 500 points tall.
		assertTrue(_charts.get(0).getY() > _title.getY() + _title.getHeight());
		assertTrue(_charts.get(0).getHeight() > 500);
	}

	/**
	 * 100 rows give several pages; the file name carries the position so that runs don't overwrite
	 * each other.
	 */
	private static List<String> pages(int pHeaderPosition, boolean pLastPageFooter) throws Exception {
		DesignImpl _design = design(100);
		_design.setPageHeaderPosition(pHeaderPosition);
		_design.showLastPageFooter(pLastPageFooter);
		File _pdf = file("header/position" + pHeaderPosition + ".pdf");
		_design.createPDF(_pdf.getPath());
		return pdfPages(_pdf);
	}

	@Test
	public void placesThePageHeaderAtTheTopTheBottomOrBoth() throws Exception {
		List<String> _top = pages(1, false);
		List<String> _bottom = pages(2, false);
		List<String> _both = pages(3, true);

		int _count = _top.size();
		assertTrue(_count > 1);
		// Matches the print date, as in "Mon, 3 Jun 2024 10:00:00".
		String _dateRegex = "\\w{3}, \\d{1,2} \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d";
		for (int i = 0; i < _count; i++) {
			// The optional colon lets the same pattern match the top and the bottom page labels.
			String _page = "Page:? +" + (i + 1) + " of " + _count;
			assertEquals(1, matches(_top.get(i), _page).size());
			// With the header at the top, no server row may come before the page label; with it at
			// the bottom, none may come after it.
			assertFalse(_top.get(i).split(_page)[0].contains("srv"));
			assertEquals(1, matches(_bottom.get(i), _page).size());
			assertFalse(_bottom.get(i).split(_page)[1].contains("srv"));
			// the last page footer takes the place of the page footer on the last page
			assertEquals(i < _count - 1 ? 2 : 1, matches(_both.get(i), _page).size());
			assertTrue(matches(_both.get(i), _dateRegex).size() >= matches(_both.get(i), _page).size());
		}
		assertFalse(_both.get(0).contains("records on this report"));
		// Only the last page footer carries the record count.
		assertTrue(_both.get(_count - 1).contains("There are 100 records on this report."));
	}

	@Test
	public void showsTheBrandingImageOnReportsAndContents() throws Exception {
		// The file name holds a backslash character.
		File _logo = png("branding/lo\\go.png", 40, 20);
		// The property is cleared before the reports are filled, so it only has to be set while
		// the designs are built.
		System.setProperty("redcell.report.branding.image", _logo.getPath());
		DesignImpl _branded;
		DesignImpl _collection;
		try {
			_branded = design(3);
			_collection = collection(true);
		} finally {
			System.clearProperty("redcell.report.branding.image");
		}
		DesignImpl _chosen = design(3);
		_chosen.setBrandingImage(_logo.getPath());

		assertTopLeftImage(_branded.populateReport(0).getPages().get(0));
		assertTopLeftImage(_chosen.populateReport(0).getPages().get(0));
		// Without the property or setBrandingImage, the first page has no image.
		assertTrue(images(design(3).populateReport(0).getPages().get(0)).isEmpty());
		JRPrintPage _contents = _collection.populateReport(0).getPages().get(0);
		assertTopLeftImage(_contents);
		assertTrue(texts(_contents).contains("Contents"));
	}

	private static void assertTopLeftImage(JRPrintPage pPage) {
		List<JRPrintImage> _images = images(pPage);
		assertEquals(1, _images.size());
		// The logo must sit within 30 points of the top-left corner.
		assertTrue(_images.get(0).getX() < 30 && _images.get(0).getY() <= 30);
	}

	@Test
	public void appliesTheLayoutOptions() throws Exception {
		DesignImpl _landscape = design(3);
		_landscape.setOrientation(true);
		_landscape.setAutoRowSplit(true);
		_landscape.setShowDetailLine(true);
		JasperPrint _print = _landscape.populateReport(0);
		assertEquals(OrientationEnum.LANDSCAPE, _print.getOrientationValue());
		assertEquals(792, _print.getPageWidth());
		for (JRElement _header : _landscape.getDesign().getColumnHeader().getElements()) {
			// Landscape makes the page 792 wide; after subtracting 30, 10 and 40 the three header
			// cells share 712, which is 237 each after integer division.
			assertEquals((792 - 30 - 10 - 40) / 3, _header.getWidth());
		}
		int _lines = 0;
		for (JRPrintElement _element : _print.getPages().get(0).getElements()) {
			_lines += (_element instanceof JRPrintLine) ? 1 : 0;
		}
		// The detail line draws one line per row, so 3 rows give 3 lines.
		assertEquals(3, _lines);

		DesignImpl _styled = design(3);
		_styled.setPageHeaderPosition(1);
		// Style 1 colors the title, style 3 the subtitle and style 2 the last page header element,
		// as the checks below show.
		_styled.setFieldStyle(1, style(Color.RED, 20));
		_styled.setFieldStyle(2, style(Color.BLACK, 7));
		_styled.setFieldStyle(3, style(Color.BLUE, 16));
		_styled.verifyReportLayout(0);
		JRElement[] _title = _styled.getDesign().getTitle().getElements();
		assertEquals(Color.RED, _title[0].getForecolor());
		assertEquals(Integer.valueOf(20), _title[0].getStyle().getFontSize());
		assertEquals(Color.BLUE, _title[1].getForecolor());
		assertEquals(Integer.valueOf(16), _title[1].getStyle().getFontSize());
		JRElement[] _header = _styled.getDesign().getPageHeader().getElements();
		assertEquals(Integer.valueOf(7), _header[_header.length - 1].getStyle().getFontSize());

		DesignImpl _dataOnly = design(3);
		_dataOnly.setPageHeaderPosition(1);
		_dataOnly.setDataOnly(true);
		// REPORT_MAX_COUNT of 2 stops the fill after srv000 and srv001, and data-only mode leaves
		// out the title and page header.
		_dataOnly.addParameters(Collections.<String, Object> singletonMap(JRParameter.REPORT_MAX_COUNT, 2));
		List<String> _texts = texts(_dataOnly.populateReport(0));
		assertNull(_dataOnly.getDesign().getTitle());
		assertNull(_dataOnly.getDesign().getPageHeader());
		assertEquals(Arrays.asList("srv000", "srv001"), matches(String.join(" ", _texts), "srv\\d+"));
		assertFalse(_texts.contains("Servers"));
	}

	private static RCReportStyle style(Color pColor, int pSize) {
		RCReportStyle _style = new RCReportStyle();
		_style.setForeColor(pColor);
		_style.setFontSize(pSize);
		return _style;
	}

	@Test
	public void validatesTheLayoutAndRecoversFromAMissingDataSource() throws Exception {
		assertTrue(design(3).verifyReportLayout(0));
		DesignImpl _badGroup = design(3);
		// The group names "zone", which is not a column here, so validation fails and lists it.
		_badGroup.setReportGroup(new RCReportGroup("Zone", "zone", false));
		try {
			_badGroup.verifyReportLayout(0);
			fail();
		} catch (ReportValidationException _e) {
			assertTrue(_e.getErrors().toString(), _e.getErrors().toString().contains("zone"));
		}

		// A design with no data source fails both on fill and on PDF export with "No Data Source
		// Specified".
		DesignImpl _design = design("Servers", null);
		File _pdf = file("validation/late.pdf");
		try {
			_design.populateReport(0);
			fail();
		} catch (ReportException _e) {
			assertTrue(_e.getMessage().startsWith("No Data Source Specified"));
		}
		try {
			_design.createPDF(_pdf.getPath());
			fail();
		} catch (ReportException _e) {
			assertTrue(_e.getMessage().startsWith("No Data Source Specified"));
		}
		// Setting a data source afterwards is enough for the same design to export.
		_design.setDataSource(provider(servers(3)));
		_design.createPDF(_pdf.getPath());
		String _text = pdfText(_pdf);
		assertTrue(_text.contains("Servers subtitle") && _text.contains("Requests") && _text.contains("srv002"));
	}

	@Test
	public void compilesTheLayoutAndFillsIt() throws Exception {
		DesignImpl _design = design(3);
		_design.verifyReportLayout(0);

		JasperReport _report = _design.compileReport();

		assertEquals(_design.getReportName(), _report.getName());
		// Fields keep the column order, so Load is field 2.
		assertEquals("Load", _report.getFields()[2].getName());
		List<String> _texts = texts(_design.populateReport(0));
		// srv002 has load 2.5, which shows that values reach the filled report.
		assertTrue(_texts.containsAll(Arrays.asList("srv000", "srv002", "2.5")));
	}

	@Test
	public void writesBytesIntoANewFolder() throws Exception {
		File _file = file("bytes/new/folder/data.bin");

		// The missing parent folders are created before the bytes are written.
		DesignImpl.writeFileFromBytes(_file.getPath(), new byte[] { 1, 2, 3 });

		assertEquals("[1, 2, 3]", Arrays.toString(Files.readAllBytes(_file.toPath())));
	}
}
