/*
 * Describes one report column as a field name, header text and value class, all fixed at
 * construction, plus a size, a header style and a detail style that start at defaults. A
 * calculation can be attached either as an RCReportExpression or as a bare calcType code. The two
 * are kept apart, and neither is set by default.
 */
package com.obviro.reports.api;

/**
 * A column of a report: the field it shows, its header text, its size and styles, and the
 * calculation made on it.
 */
public class ReportColumn {

	private String fieldName;

	private String columnText;

	private Class fieldClass;

	/**
	 * setWidth can change the width and keeps any int.
	 */
	private int width = 100;

	/**
	 * There is no setter, so every column stays 15 high.
	 */
	private int height = 15;

	private RCReportStyle columnStyle = new RCReportStyle();

	private RCReportStyle detailStyle = new RCReportStyle();

	private RCReportExpression expression = null;

	/**
	 * null: no calculation
	 */
	private Integer calcType = null;

	public ReportColumn(String pFieldName, String pColumnText, Class pFieldType) {
		fieldName = pFieldName;
		columnText = pColumnText;
		fieldClass = pFieldType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getColumnText() {
		return columnText;
	}

	public Class getFieldClass() {
		return fieldClass;
	}

	/**
	 * @return the column text, which describes the field
	 */
	public String getDescription() {
		// Returns the same value as getColumnText.
		return columnText;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int pWidth) {
		width = pWidth;
	}

	public int getHeight() {
		return height;
	}

	public RCReportStyle getColumnStyle() {
		return columnStyle;
	}

	public void setColumnStyle(RCReportStyle pColumnStyle) {
		columnStyle = pColumnStyle;
	}

	public RCReportStyle getDetailStyle() {
		return detailStyle;
	}

	public RCReportExpression getExpression() {
		return expression;
	}

	public void setExpression(RCReportExpression pExpression) {
		expression = pExpression;
	}

	public Integer getCalcType() {
		return calcType;
	}

	public void setCalcType(Integer pCalcType) {
		calcType = pCalcType;
	}

	@Override
	public String toString() {
		// A null field class makes this throw NullPointerException.
		return "ReportColumn[" + fieldName + ", " + columnText + ", " + fieldClass.getName() + ", " + width + "x" + height + "]";
	}
}
