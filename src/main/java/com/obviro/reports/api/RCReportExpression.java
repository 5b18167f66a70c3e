package com.obviro.reports.api;

/**
 * A calculation on a column: 1 Sum, 2 Average, 3 Count, 4 Highest, 5 Lowest, 6 Nothing,
 * 7 Standard Deviation, 8 System, 9 Variance.
 */
public class RCReportExpression {

	private static final String[] TYPE_TEXTS = { null, "Sum", "Average", "Count", "Highest", "Lowest", "Nothing",
			"Standard Deviation", "System", "Variance" };

	private Integer type;

	private RCReportStyle style = new RCReportStyle();

	public RCReportExpression(Integer pType) {
		type = pType;
	}

	public int getType() {
		return type.intValue();
	}

	public RCReportStyle getStyle() {
		return style;
	}

	/**
	 * @return the name of the calculation; an unknown code counts, as in the report design
	 */
	public String getTypeText() {
		return (type > 0 && type < TYPE_TEXTS.length) ? TYPE_TEXTS[type] : TYPE_TEXTS[3];
	}
}
