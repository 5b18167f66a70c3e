package com.obviro.reports.api;

/**
 * A group of report rows that share the value of a field.
 */
public class RCReportGroup {

	private String groupName;

	private String fieldName;

	private boolean replicateCalcInGroup;

	/**
	 * @param pGroupName the group name, which holds the name of the grouped column's field
	 * @param pFieldName the field the rows are grouped on
	 * @param pReplicateCalcInGroup whether the column's calculation is repeated in each group
	 */
	public RCReportGroup(String pGroupName, String pFieldName, boolean pReplicateCalcInGroup) {
		groupName = pGroupName;
		fieldName = pFieldName;
		replicateCalcInGroup = pReplicateCalcInGroup;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean doReplicateCalcInGroup() {
		return replicateCalcInGroup;
	}
}
