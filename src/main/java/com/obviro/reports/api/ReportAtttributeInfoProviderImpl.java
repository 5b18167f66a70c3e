package com.obviro.reports.api;

import com.obviro.reports.api.model.SortPreferenceInfo;
import com.obviro.transport.beans.AttributeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Column information and sort preferences of a column map.
 */
public class ReportAtttributeInfoProviderImpl implements IReportAttributeInfoProvider {

	private Map<String, AttributeInfo> colToAttrMap;

	private Map<String, SortPreferenceInfo> colSortPreference;

	public ReportAtttributeInfoProviderImpl(Map<String, AttributeInfo> pColToAttrMap, Map<String, SortPreferenceInfo> pColSortPreference) {
		colToAttrMap = pColToAttrMap;
		colSortPreference = pColSortPreference;
	}

	/**
	 * @param pColSortPreference the map of column name to sort preference
	 */
	public void setSortPreference(Map<String, SortPreferenceInfo> pColSortPreference) {
		colSortPreference = pColSortPreference;
	}

	/**
	 * @return the attribute names of the sorted columns by sort priority, lowest priority first
	 */
	public Map<Integer, String> getSortPreference() {
		Map<Integer, String> _preference = new TreeMap<Integer, String>();
		if (colSortPreference != null && colToAttrMap != null) {
			for (Map.Entry<String, SortPreferenceInfo> _entry : colSortPreference.entrySet()) {
				AttributeInfo _attr = colToAttrMap.get(_entry.getKey());
				if (_attr != null && _entry.getValue().getSortPriority() != null) {
					_preference.put(_entry.getValue().getSortPriority(), _attr.getAttrName());
				}
			}
		}
		return _preference;
	}

	/**
	 * @return the sort preference of the column holding that attribute, or null when it has none
	 */
	public SortPreferenceInfo getAttributeSortInfo(String pAttrName) {
		if (colSortPreference != null && colToAttrMap != null) {
			for (Map.Entry<String, SortPreferenceInfo> _entry : colSortPreference.entrySet()) {
				AttributeInfo _attr = colToAttrMap.get(_entry.getKey());
				if (_attr != null && _attr.getAttrName().equals(pAttrName)) {
					return _entry.getValue();
				}
			}
		}
		return null;
	}

	@Override
	public String[] getFieldBindNames() {
		List<String> _names = new ArrayList<String>();
		for (AttributeInfo _attr : colToAttrMap.values()) {
			_names.add(_attr.getAttrName());
		}
		return _names.toArray(new String[_names.size()]);
	}

	@Override
	public Map<String, AttributeInfo> getAttributes() {
		return colToAttrMap;
	}

	@Override
	public int getAttributeRecordIndex(String pColumnName) {
		return new ArrayList<String>(colToAttrMap.keySet()).indexOf(pColumnName);
	}
}
