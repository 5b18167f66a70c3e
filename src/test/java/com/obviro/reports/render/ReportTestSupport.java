package com.obviro.reports.render;

import com.obviro.reports.api.model.SortPreferenceInfo;
import com.obviro.reports.api.model.SortType;
import com.obviro.reports.render.datasource.BeanEntityReportDataProvider;
import com.obviro.transport.attributes.DataType;
import com.obviro.transport.beans.AttributeInfo;
import com.obviro.transport.beans.BeanAttribute;
import com.obviro.transport.beans.BeanEntity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * Builds rows and providers the way callers do, and reads reports back.
 */
public abstract class ReportTestSupport {

	protected static final File HOME;

	static {
		try {
			HOME = Files.createTempDirectory("oware").toFile();
		} catch (IOException _e) {
			throw new IllegalStateException(_e);
		}
		System.setProperty("oware.home", HOME.getPath());
	}

	/** Mon 2026-01-05 00:00 local time. */
	protected static final long DAY0 = new Date(126, 0, 5).getTime();

	protected static final long HOUR = 3600000L;

	/**
	 * @param pNameValues attribute names and values, in turn
	 */
	protected static BeanEntity row(Object... pNameValues) {
		BeanEntity _row = new BeanEntity();
		for (int i = 0; i < pNameValues.length; i += 2) {
			_row.addAttribute(pNameValues[i + 1] instanceof BeanAttribute ? (BeanAttribute) pNameValues[i + 1]
					: new BeanAttribute((String) pNameValues[i], pNameValues[i + 1]));
		}
		return _row;
	}

	/**
	 * @param pColumns column name, attribute name and data type of each column, in turn; the
	 *            display name is the column name
	 */
	protected static Map<String, AttributeInfo> columns(Object... pColumns) {
		Map<String, AttributeInfo> _map = new LinkedHashMap<String, AttributeInfo>();
		for (int i = 0; i < pColumns.length; i += 3) {
			_map.put((String) pColumns[i], new AttributeInfo((String) pColumns[i], (String) pColumns[i + 1], (DataType) pColumns[i + 2]));
		}
		return _map;
	}

	protected static Map<String, SortPreferenceInfo> sortOn(String pColumn, SortType pType) {
		Map<String, SortPreferenceInfo> _sort = new LinkedHashMap<String, SortPreferenceInfo>();
		_sort.put(pColumn, new SortPreferenceInfo(1, pType));
		return _sort;
	}

	/**
	 * Six servers with a name, a request count, a load and a check time, out of name order.
	 */
	protected static List<BeanEntity> servers() {
		String[] _names = { "web3", "db1", "web1", "cache1", "db2", "web2" };
		List<BeanEntity> _rows = new ArrayList<BeanEntity>();
		for (int i = 0; i < _names.length; i++) {
			_rows.add(row("name", _names[i], "requests", 100 * (i + 1), "load", 1234.5 * (i + 1), "checked",
					new Date(DAY0 + i * HOUR)));
		}
		return _rows;
	}

	protected static Map<String, AttributeInfo> serverColumns() {
		return columns("Server", "name", DataType.STRING, "Requests", "requests", DataType.INTEGER, "Load", "load",
				DataType.DOUBLE, "Checked", "checked", DataType.DATE);
	}

	protected static BeanEntityReportDataProvider serverProvider() {
		return new BeanEntityReportDataProvider(servers(), serverColumns(), sortOn("Server", SortType.ASCENDING));
	}

	protected static File file(String pName) {
		return new File(HOME, pName);
	}

	/**
	 * @return the text of each page of the PDF
	 */
	protected static List<String> pdfPages(File pPdf) throws IOException {
		PdfReader _reader = new PdfReader(pPdf.getPath());
		PdfTextExtractor _extractor = new PdfTextExtractor(_reader);
		List<String> _pages = new ArrayList<String>();
		for (int i = 1; i <= _reader.getNumberOfPages(); i++) {
			_pages.add(_extractor.getTextFromPage(i));
		}
		_reader.close();
		return _pages;
	}

	protected static String pdfText(File pPdf) throws IOException {
		return String.join("\n", pdfPages(pPdf));
	}

	protected static String text(File pFile) throws IOException {
		return new String(Files.readAllBytes(pFile.toPath()), "UTF-8");
	}

	/**
	 * @return the positions of the texts in the text, in the order given; -1 where one is missing
	 */
	protected static List<Integer> positions(String pText, String... pParts) {
		List<Integer> _positions = new ArrayList<Integer>();
		for (String _part : pParts) {
			_positions.add(pText.indexOf(_part));
		}
		return _positions;
	}

	protected static boolean ascending(List<Integer> pPositions) {
		List<Integer> _sorted = new ArrayList<Integer>(pPositions);
		Collections.sort(_sorted);
		return !pPositions.contains(-1) && _sorted.equals(pPositions);
	}
}
