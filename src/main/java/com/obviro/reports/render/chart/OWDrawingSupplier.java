/*
 * Exposes the default JFreeChart paint sequence by index, wrapping indices past its end back to
 * the start.
 */
package com.obviro.reports.render.chart;

import java.awt.Paint;

import org.jfree.chart.plot.DefaultDrawingSupplier;

public class OWDrawingSupplier extends DefaultDrawingSupplier {

	private static final long serialVersionUID = 1L;

	public static Paint getFillPaintAtIndex(int index) {
		// With a sequence of length n, index n + 2 returns the third paint.
		return DEFAULT_PAINT_SEQUENCE[index % DEFAULT_PAINT_SEQUENCE.length];
	}
}
