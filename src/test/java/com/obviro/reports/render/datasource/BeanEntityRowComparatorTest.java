/*
 * Tests for BeanEntityRowComparator, which orders rows column by column in the order of the
 * attribute infos it is given. Optional sort preferences override a column's order. Strings are
 * compared by their embedded numbers, and the comparator must stay antisymmetric for every pair of
 * rows.
 */
package com.obviro.reports.render.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obviro.reports.api.model.SortPreferenceInfo;
import com.obviro.reports.api.model.SortType;
import com.obviro.reports.render.ReportTestSupport;
import com.obviro.transport.attributes.DataType;
import com.obviro.transport.beans.BeanEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BeanEntityRowComparatorTest extends ReportTestSupport {

	/**
	 * Reads the raw name value of each row, in list order.
	 */
	private static List<String> names(List<BeanEntity> pRows) {
		List<String> _names = new ArrayList<String>();
		for (BeanEntity _row : pRows) {
			_names.add((String) _row.getAttribute("name").getValue());
		}
		return _names;
	}

	@Test
	public void sortsColumnByColumnWithNaturalNumbersAndDescendingPriorityTwoOnItsColumnOnly() {
		List<BeanEntity> _rows = new ArrayList<BeanEntity>(Arrays.asList(
				row("name", "Item10", "size", 1L, "seen", new Date(2)),
				row("name", "Item9", "size", 1L, "seen", new Date(1)),
				row("name", "Box2", "size", 1L, "seen", new Date(1)),
				row("name", "Item9", "size", 2L, "seen", new Date(1)),
				row("name", "Item9", "size", 2L, "seen", new Date(3))));
		// This preference is keyed by the attribute name "size", not the caption.
		Map<String, SortPreferenceInfo> _preferences = Collections.singletonMap("size",
				new SortPreferenceInfo(2, SortType.ASCENDING));

		// Passing values() keeps the map order, so name decides first, then size, then seen.
		Collections.sort(_rows, new BeanEntityRowComparator(
				columns("Name", "name", DataType.STRING, "Size", "size", DataType.LONG, "Seen", "seen", DataType.DATE).values(),
				_preferences));

		// With natural number order, Item9 comes before Item10, where plain string order would put
		// Item10 first.
		assertEquals(Arrays.asList("Box2", "Item9", "Item9", "Item9", "Item10"), names(_rows));
		// The three Item9 rows come out with sizes 2, 2, 1, so under this preference the size
		// column runs descending.
		assertEquals(Arrays.asList(2L, 2L, 1L), Arrays.asList(_rows.get(1).getAttribute("size").getValue(),
				_rows.get(2).getAttribute("size").getValue(), _rows.get(3).getAttribute("size").getValue()));
		// Between the two size-2 Item9 rows, seen still runs ascending (Date 1 before Date 3).
		assertEquals(new Date(1), _rows.get(1).getAttribute("seen").getValue());

		List<BeanEntity> _accented = new ArrayList<BeanEntity>(Arrays.asList(row("name", "Caf\u00e910"), row("name", "Caf\u00e99"),
				row("name", "10"), row("name", "9")));
		Collections.sort(_accented, new BeanEntityRowComparator(columns("Name", "name", DataType.STRING).values()));
		// Bare numbers come before words, and the number after an accented letter is still
		// compared numerically (9 before 10).
		assertEquals(Arrays.asList("9", "10", "Caf\u00e99", "Caf\u00e910"), names(_accented));
	}

	@Test
	public void keepsTheComparatorContract() {
		// The rows pair up equal values, two nulls, two missing counts and unequal loads, so each
		// case of a column comparison is covered.
		List<BeanEntity> _rows = Arrays.asList(
				row("name", "a", "count", 1, "seen", new Date(5)),
				row("name", "a", "count", 1, "seen", new Date(5)),
				row("name", "a", "count", null, "seen", new Date(5)),
				row("name", "a", "count", null, "seen", new Date(6)),
				row("name", "a", "seen", new Date(4)),
				row("name", "a", "seen", new Date(7)),
				row("name", "b10", "count", 2),
				row("name", "b9"),
				row("name", "c", "load", 1.5, "seen", new Date(2)),
				row("name", "c", "load", 2.5, "seen", new Date(1)));
		BeanEntityRowComparator _comparator = new BeanEntityRowComparator(columns("Name", "name", DataType.STRING, "Count",
				"count", DataType.INTEGER, "Load", "load", DataType.DOUBLE, "Seen", "seen", DataType.DATE).values());

		assertEquals(0, _comparator.compare(_rows.get(0), _rows.get(1)));
		// Both counts are null and compare as equal, so seen (5 against 6) decides.
		assertTrue(_comparator.compare(_rows.get(2), _rows.get(3)) < 0);
		assertTrue(_comparator.compare(_rows.get(4), _rows.get(5)) < 0);
		// For the two c rows, the expected sign puts the row with load 2.5 and seen 1 first.
		assertTrue(_comparator.compare(_rows.get(9), _rows.get(8)) < 0);
		// Every ordered pair, including a row against itself, must give opposite signs when
		// swapped.
		for (BeanEntity _a : _rows) {
			for (BeanEntity _b : _rows) {
				assertEquals(Integer.signum(_comparator.compare(_a, _b)), -Integer.signum(_comparator.compare(_b, _a)));
			}
		}
	}
}
