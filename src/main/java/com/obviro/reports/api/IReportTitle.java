package com.obviro.reports.api;

import java.util.Date;

/**
 * The texts of a report's title area.
 */
public interface IReportTitle {

	String getTitle();

	String getSubtitle();

	String getUserName();

	String getFilterSummary();

	Date getDateCollected();
}
