/*
 * The two directions a sorted column can take.
 */
package com.obviro.reports.api.model;

public enum SortType {
	ASCENDING, DESCENDING
}
