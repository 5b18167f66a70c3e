package com.obviro.reports.render.datasource;

import com.obviro.reports.api.model.SortPreferenceInfo;
import com.obviro.transport.beans.AttributeInfo;
import com.obviro.transport.beans.BeanAttribute;
import com.obviro.transport.beans.BeanEntity;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Compares BeanEntity rows column by column, using the optional column sort preferences.
 *
 */
public class BeanEntityRowComparator implements Comparator<BeanEntity> {
	
	protected Logger LOG = Logger.getLogger(this.getClass());
	private Collection<AttributeInfo> orderedColumnNames = null;
	private Map<String, SortPreferenceInfo> columnSortPropertiesMap = null;
	/**
	 * Comparison state lives in fields, so one instance must not be used by several threads at
	 * once.
	 */
	private BeanAttribute _data1 = null;
	private BeanAttribute _data2 = null;
	private Object _value1 = null;
	private Object _value2 = null;
	private AttributeInfo _column = null;
	
	/**
	 * Compares BeanEntity rows column by column without sort preferences.
	 * 
	 * @param pOrderedColumnNames
	 */
	public BeanEntityRowComparator(Collection<AttributeInfo> pOrderedColumnNames){
		this(pOrderedColumnNames, null);
	}
	
	/**
	 * @param pOrderedColumnNames : The ordered list of column names
	 * @param pColumnSortPropertiesMap : Map of the column sort preference
	 */
	public BeanEntityRowComparator(Collection<AttributeInfo> pOrderedColumnNames, Map<String, SortPreferenceInfo> pColumnSortPropertiesMap){
		if(LOG.isDebugEnabled())
			LOG.debug("Entering with Column Names and Column Sort Properties.");
		orderedColumnNames = pOrderedColumnNames;
		columnSortPropertiesMap = pColumnSortPropertiesMap;
	}
	
	/**
	 * The comparator that will be used to sort the table based on the preferences provided by
	 * the users.
	 */
	public int compare(BeanEntity _dataEntity1, BeanEntity _dataEntity2) {
		Integer _sort = null;
		// Each column sets this flag from its own preference; a column without one is ascending.
		boolean _isReturnValueChanged = false; // this is the toggle flag for asc/desc

		Iterator<AttributeInfo> _iter = orderedColumnNames.iterator();
		while (_iter.hasNext()) {
			_column = _iter.next();
			_sort = null;
			String _key = _column.getAttrName();
			_data1 = _dataEntity1.getAttribute(_key);
			_data2 = _dataEntity2.getAttribute(_key);

			if (_data1 != null && _data2 != null) {
				// obtain the data
				_value1 = _data1.getValue();
				_value2 = _data2.getValue();

				// Two null values are equal on this column; the next column decides.
				if (_value1 == null && _value2 == null)
					continue;
				else if((_value1 == null) && (_value2 != null))
					return -1;
				else if((_value1 != null) && (_value2 == null))
					return 1;

				// if column sort property exists, then obtain the sort order of the column.
				if (columnSortPropertiesMap != null) {	
					// Preferences are keyed by the attribute's own name, which is assumed to match
					// the column's attribute name.
					if (columnSortPropertiesMap.get(_data1.getName()) != null) {
						_sort = columnSortPropertiesMap.get(_data1.getName()).getSortPriority();
					}
					if (_sort != null) {
						// A sort priority of 2 is taken as descending.
						_isReturnValueChanged = _sort == 2;
					}
					else
						_isReturnValueChanged = false; // default ascending
				}
				

				// The cast of _value2 assumes both rows hold the same type for this column; a
				// mismatch throws ClassCastException.
				if (_value1 instanceof Integer) {
					if (((Integer) _value1).intValue() < ((Integer) _value2).intValue())
						return _isReturnValueChanged ? 1 : -1;
					else if (((Integer) _value1).intValue() > ((Integer) _value2).intValue())
						return _isReturnValueChanged ? -1 : 1;
					else
						continue;
				} 
				else if (_value1 instanceof Long) {
					if (((Long) _value1).longValue() < ((Long) _value2).longValue())
						return _isReturnValueChanged ? 1 : -1;
					else if (((Long) _value1).longValue() > ((Long) _value2).longValue())
						return _isReturnValueChanged ? -1 : 1;
					else
						continue;
				} 
				else if (_value1 instanceof Date) {
					if (((Date) _value1).before((Date) _value2))
						return _isReturnValueChanged ? 1 : -1;
					else if (((Date) _value1).after((Date) _value2))
						return _isReturnValueChanged ? -1 : 1;
					else
						continue;
				} 


				// String case
				else if (_value1 instanceof String) {
					String _s1=null, _s2=null;
					String _name = null;
					int _i;
					float _f1, _f2;

					_name=(String)_value1;
					// Splits a trailing number off the text: "Item10" gives prefix "Item" and 10,
					// so "Item9" sorts before "Item10".
					_i=getTrailingIntIndex(_name);
					// Index -1 means no trailing number; a string that is all digits gives index 0,
					// an empty prefix and its number.
					if (_i<0) {
						_s1=_name;
						_f1=0f;
					} else {
						_s1=_name.substring(0, _i); 
						try {
							_f1=new Float((_name.substring(_i))).floatValue();
						} catch (NumberFormatException _e) {
							_f1=0f;
						}
					}

					_name=(String)_value2;
					_i=getTrailingIntIndex(_name);
					if (_i<0) {
						_s2=_name;
						_f2=0f;
					} else {
						_s2=_name.substring(0, _i); 
						try {
							_f2=new Float((_name.substring(_i))).floatValue();
						} catch (NumberFormatException _e) {
							_f2=0f;
						}
					}

					_i=_s1.compareTo(_s2);
					if (_i==0) {
						if (_f1<_f2)
							_i=-1;
						else if (_f1>_f2)
							_i=1;
					}

					if (_i==0)
						continue;
					else
						return _isReturnValueChanged ? -_i : _i;


				} 
				// other value types are not compared: the next column decides
				else
					continue;
			}
			else {
				// A column missing from both rows is equal on it; the next column decides.
				if (_data1 == null && _data2 == null)
					continue;
				else if (_data1 == null && _data2 != null)
					return -1;
				else if (_data1 != null && _data2 == null)
					return 1;
			}
		} // end of while

		// Rows equal on every column are equal.
		return 0;
	}
	
	
	/**
	 *  For Strings, obtain the index of the first trailing numeric digit, or -1 when there is none.
	 */
	private int getTrailingIntIndex(String pStr) {
		int i=0, _numPoints=0;

		/*
		 * scan backwards over trailing digits, allowing at most one decimal point.
		 */
		i=pStr.length()-1;
		char[] _chars=pStr.toCharArray();

		while (i>=0) {
			if (_chars[i]=='.') {				
				if (_numPoints==0)
					_numPoints++;
				else {
					// A second decimal point ends the number: "v1.2.3" gives index 4 and the
					// number ".3"... parsed from "2.3".
					break;
				}
			} else if (_chars[i]>='0' && _chars[i]<='9') {
				// digit: keep scanning
			} else 
				break;
			
			i--;
		}

		// Also true for an empty string, where i starts at -1.
		if (i==pStr.length()-1) // no trailing number
			return -1;

		return ++i;

	}

}
