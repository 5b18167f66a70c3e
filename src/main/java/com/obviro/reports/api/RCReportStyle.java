/*
 * Holds the font, colours, alignments, border code and pattern of one report text as plain mutable
 * properties. A new style starts as black on white, left and top aligned, with no border and the
 * default font and size. Setters store any value without checking it, so a code outside those
 * named in the field comments is kept as given.
 */
package com.obviro.reports.api;

import java.awt.Color;

/**
 * The look of a report text: font, colours, alignment, border and pattern.
 */
public class RCReportStyle {

	/**
	 * null: the default font
	 */
	private String fontName = null;

	/**
	 * negative: the JasperReports default size
	 */
	private int fontSize = -1;

	private boolean bold = false;

	private boolean italic = false;

	private boolean underline = false;

	/**
	 * Defaults to black text on a white background.
	 */
	private Color foreColor = Color.BLACK;

	private Color backColor = Color.WHITE;

	/**
	 * 1 center, 2 justified, 4 left, 8 right
	 */
	private int textAlignment = 4;

	/**
	 * 16 bottom, 32 middle, 64 top
	 */
	private int verticalAlignment = 64;

	/**
	 * 1024 draws a line under a column header
	 */
	private int border = 0;

	/**
	 * null means no format pattern is set.
	 */
	private String pattern = null;

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String pFontName) {
		fontName = pFontName;
	}

	public int getFontSize() {
		return fontSize;
	}

	/**
	 * A negative size keeps the JasperReports default, as the field starts at -1.
	 */
	public void setFontSize(int pFontSize) {
		fontSize = pFontSize;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean pBold) {
		bold = pBold;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean pItalic) {
		italic = pItalic;
	}

	public boolean isUnderline() {
		return underline;
	}

	public void setUnderline(boolean pUnderline) {
		underline = pUnderline;
	}

	public Color getForeColor() {
		return foreColor;
	}

	public void setForeColor(Color pForeColor) {
		foreColor = pForeColor;
	}

	public Color getBackColor() {
		return backColor;
	}

	public void setBackColor(Color pBackColor) {
		backColor = pBackColor;
	}

	public int getTextAlignment() {
		return textAlignment;
	}

	/**
	 * Any int is stored; only 1, 2, 4 and 8 are named above.
	 */
	public void setTextAlignment(int pTextAlignment) {
		textAlignment = pTextAlignment;
	}

	public int getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(int pVerticalAlignment) {
		verticalAlignment = pVerticalAlignment;
	}

	public int getBorder() {
		return border;
	}

	public void setBorder(int pBorder) {
		border = pBorder;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pPattern) {
		pattern = pPattern;
	}
}
