package com.obviro.reports.api;

/**
 * Provides the records of a report, one array of column values at a time.
 */
public interface IReportDataProvider {

	/**
	 * @return the column values of the next record, or null when there are no more
	 */
	Object[] getNextRecord();

	/**
	 * Starts again from the first record.
	 */
	void resetDataSource();

	IReportAttributeInfoProvider getAttributeInfoProvider();
}
