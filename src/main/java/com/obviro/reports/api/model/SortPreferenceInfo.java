package com.obviro.reports.api.model;

/**
 * How a column is sorted: its priority among the sorted columns, and its direction.
 */
public class SortPreferenceInfo {

	private Integer sortPriority;

	private SortType sortType;

	public SortPreferenceInfo(Integer pSortPriority, SortType pSortType) {
		sortPriority = pSortPriority;
		sortType = pSortType;
	}

	public Integer getSortPriority() {
		return sortPriority;
	}

	public SortType getSortType() {
		return sortType;
	}
}
