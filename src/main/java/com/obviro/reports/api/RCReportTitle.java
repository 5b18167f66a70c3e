/*
 * Holds the five texts and the date shown in a report's title area, as given at construction.
 */
package com.obviro.reports.api;

import java.util.Date;

public class RCReportTitle implements IReportTitle {

	private String title;

	private String subtitle;

	private String userName;

	private String filterSummary;

	private Date dateCollected;

	/**
	 * Values are stored as passed, with no null check; the example passes null for the filter
	 * summary.
	 */
	public RCReportTitle(String pTitle, String pSubtitle, String pUserName, String pFilterSummary, Date pDateCollected) {
		title = pTitle;
		subtitle = pSubtitle;
		userName = pUserName;
		filterSummary = pFilterSummary;
		dateCollected = pDateCollected;
	}

	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * Only the title and subtitle can change after construction.
	 */
	public void setTitle(String pTitle) {
		title = pTitle;
	}

	@Override
	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String pSubtitle) {
		subtitle = pSubtitle;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getFilterSummary() {
		return filterSummary;
	}

	@Override
	public Date getDateCollected() {
		return dateCollected;
	}
}
