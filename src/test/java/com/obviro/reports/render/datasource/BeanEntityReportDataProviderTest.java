/*
 * Tests for BeanEntityReportDataProvider, built from the rows and column maps of ReportTestSupport
 * and read record by record until getNextRecord gives null. The tests cover sorting by preference
 * priority, where null and missing values fall, how each data type fills its slot, regrouping, and
 * the output of main. A provider keeps a read position, so a test that reads it again first calls
 * resetDataSource. The bracket property and System.out are process-wide, so each test that changes
 * them restores them in a finally block.
 */
package com.obviro.reports.render.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obviro.reports.api.model.SortPreferenceInfo;
import com.obviro.reports.api.model.SortType;
import com.obviro.reports.render.ReportTestSupport;
import com.obviro.transport.attributes.DataType;
import com.obviro.transport.beans.AttributeListValue;
import com.obviro.transport.beans.BeanEntity;
import com.obviro.transport.beans.BeanGraphicAttribute;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

public class BeanEntityReportDataProviderTest extends ReportTestSupport {

	/**
	 * Each call builds new rows in a new list, so each test starts from the order b, a, c, d with
	 * sizes 2, 1, 3, 4.
	 */
	private static List<BeanEntity> rows() {
		return new ArrayList<BeanEntity>(Arrays.asList(
				row("kind", "web", "name", "b", "size", 2),
				row("kind", "db", "name", "a", "size", 1),
				row("kind", "web", "name", "c", "size", 3),
				row("kind", "db", "name", "d", "size", 4)));
	}

	/**
	 * Record slots follow this column order (kind, name, size), and the captions are the keys that
	 * the sort preference maps use.
	 */
	private static Map<String, com.obviro.transport.beans.AttributeInfo> kindNameSize() {
		return columns("Kind", "kind", DataType.STRING, "Name", "name", DataType.STRING, "Size", "size", DataType.INTEGER);
	}

	/**
	 * Reads slot 1, which is Name in both column layouts used here, until the first null record;
	 * this uses up the provider.
	 */
	private static List<String> names(BeanEntityReportDataProvider pProvider) {
		List<String> _names = new ArrayList<String>();
		Object[] _record;
		while ((_record = pProvider.getNextRecord()) != null) {
			_names.add((String) _record[1]);
		}
		return _names;
	}

	@Test
	public void givesRecordsSortedByThePreferencesInPriorityOrder() {
		// Insertion order differs from priority on purpose: Kind (priority 1) decides first, then
		// Name descending, giving db d, db a, web c, web b.
		Map<String, SortPreferenceInfo> _sort = new LinkedHashMap<String, SortPreferenceInfo>();
		_sort.put("Name", new SortPreferenceInfo(2, SortType.DESCENDING));
		_sort.put("Kind", new SortPreferenceInfo(1, SortType.ASCENDING));
		BeanEntityReportDataProvider _provider = new BeanEntityReportDataProvider(rows(), kindNameSize(), _sort);

		assertArrayEquals(new Object[] { "db", "d", 4 }, _provider.getNextRecord());
		assertEquals(Arrays.asList("a", "c", "b"), names(_provider));
		// Once drained, the provider keeps returning null.
		assertNull(_provider.getNextRecord());

		// The reset rewinds to the first sorted record, which the trend read then returns as well.
		_provider.resetDataSource();
		assertArrayEquals(new Object[] { "db", "d", 4 }, _provider.getNextTrendRecord());
	}

	@Test
	public void ordersMissingAsNullValuesAndGoesOnToTheNextPreferenceOnTies() {
		// Expected w, x, v, z, y: the null a of v and w and the missing a of x sort first and
		// count as equal, so B breaks the tie (0, 2, 5); z (a 0) and y (a 1) follow.
		Map<String, SortPreferenceInfo> _sort = new LinkedHashMap<String, SortPreferenceInfo>();
		_sort.put("A", new SortPreferenceInfo(1, SortType.ASCENDING));
		_sort.put("B", new SortPreferenceInfo(2, SortType.ASCENDING));
		List<BeanEntity> _rows = new ArrayList<BeanEntity>(Arrays.asList(row("name", "v", "a", null, "b", 5),
				row("name", "y", "a", 1, "b", 1), row("name", "x", "b", 2), row("name", "z", "a", 0, "b", 3),
				row("name", "w", "a", null, "b", 0)));
		BeanEntityReportDataProvider _provider = new BeanEntityReportDataProvider(_rows,
				columns("A", "a", DataType.INTEGER, "Name", "name", DataType.STRING, "B", "b", DataType.INTEGER), _sort);

		assertEquals(Arrays.asList("w", "x", "v", "z", "y"), names(_provider));
	}

	@Test
	public void givesEachAttributeKindInItsSlot() throws Exception {
		// A real 4x3 image on disk lets the GRAPHIC slot be loaded; its width of 4 is checked
		// below.
		File _png = file("data/dot.png");
		_png.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", _png);
		// The second row points at an image that doesn't exist and has no tags, rate or total.
		List<BeanEntity> _rows = Arrays.asList(
				row("icon", new BeanGraphicAttribute("icon", _png.getPath()), "tags",
						new AttributeListValue(Arrays.asList("a", "b")), "load", 1234567.5, "rate", 0.25f, "total",
						new BigDecimal("9876543.21")),
				row("icon", new BeanGraphicAttribute("icon", "no/such/image.png"), "load", 2.0));
		BeanEntityReportDataProvider _provider = new BeanEntityReportDataProvider(_rows,
				columns("Icon", "icon", DataType.GRAPHIC, "Tags", "tags", DataType.SET, "Load", "load", DataType.DOUBLE,
						"Rate", "rate", DataType.FLOAT, "Total", "total", DataType.DECIMAL));

		Object[] _first = _provider.getNextRecord();
		assertEquals(4, ((BufferedImage) _first[0]).getWidth());
		// Non-graphic values come back as strings: the set as "[a, b]", the double without
		// exponent, the float as "0.25" and the decimal unchanged.
		assertEquals(Arrays.asList("[a, b]", "1234567.5", "0.25", "9876543.21"), Arrays.asList(_first).subList(1, 5));
		// Missing attributes and the unreadable image give null, and the double 2.0 gives "2".
		assertEquals(Arrays.asList(null, null, "2", null, null), Arrays.asList(_provider.getNextRecord()));

		_provider.resetDataSource();
		// With this property set to "true", the set loses its brackets; it is cleared in finally
		// so other tests see the default.
		System.setProperty("com.obviro.redcell.reports.set.excludebracket", "true");
		try {
			assertEquals("a, b", _provider.getNextRecord()[1]);
		} finally {
			System.clearProperty("com.obviro.redcell.reports.set.excludebracket");
		}
		_provider.resetDataSource();
		// A trend record keeps the raw Double instead of the string form.
		assertEquals(Double.valueOf(1234567.5), _provider.getNextTrendRecord()[2]);
	}

	@Test
	public void regroupsByNewPreferencesAndKeepsTheOrderForNone() {
		BeanEntityReportDataProvider _provider = new BeanEntityReportDataProvider(rows(), kindNameSize(),
				sortOn("Name", SortType.ASCENDING));
		// One record is read first to show that regrouping starts again from the top.
		_provider.getNextRecord();

		_provider.groupDataByAttributes(sortOn("Size", SortType.DESCENDING));
		// The new preference replaces Name ascending: sizes 4, 3, 2, 1 give d, c, b, a, and all
		// four rows come back.
		assertEquals(Arrays.asList("d", "c", "b", "a"), names(_provider));

		_provider.resetDataSource();
		// An empty preference map keeps the last order (d, c, b, a) and does not restore b, a, c,
		// d.
		_provider.groupDataByAttributes(Collections.<String, SortPreferenceInfo> emptyMap());
		assertEquals(Arrays.asList("d", "c", "b", "a"), names(_provider));
	}

	@Test
	public void mainPrintsTheTrimmedLists() {
		ByteArrayOutputStream _out = new ByteArrayOutputStream();
		PrintStream _stdout = System.out;
		// Autoflush makes sure every line main prints reaches the buffer.
		System.setOut(new PrintStream(_out, true));
		try {
			BeanEntityReportDataProvider.main(new String[0]);
		} finally {
			System.setOut(_stdout);
			// The last line of main prints the list without brackets, so the property is cleared
			// here in case main leaves it set.
			System.clearProperty("com.obviro.redcell.reports.set.excludebracket");
		}
		// Splitting on \R accepts any line ending, and trim drops the final newline.
		assertEquals(Arrays.asList("Result: ''", "Result: '1'", "Result: '[1, 2, 3]'", "Result: '1, 2, 3'"),
				Arrays.asList(_out.toString().trim().split("\\R")));
	}
}
