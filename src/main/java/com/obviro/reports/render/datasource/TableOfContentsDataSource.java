/*
 * Collects table-of-contents entries in a list and hands them to JasperReports one row at a time.
 * addEntry appends entries in call order; next() moves a cursor that starts before the first
 * entry; getFieldValue reads the entry under the cursor.
 */
package com.obviro.reports.render.datasource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Table of contents data source for JasperReports.
 */
public class TableOfContentsDataSource implements JRDataSource, Serializable 
{
	private static final long serialVersionUID = 8390929151566787122L;
	
	private List<Entry> toc;
	private int index;
	
	/**
	 * Default Constructor
	 */
	public TableOfContentsDataSource()
	{
		// The cursor starts at -1, so the first next() moves it to entry 0.
		this.index = -1;
		this.toc = new ArrayList<Entry>();
	}
	
	/**
	 * @see net.sf.jasperreports.engine.JRDataSource#next()
	 */
	public boolean next() throws JRException 
	{
		index++;
		// The cursor has no reset: once it passes the last entry, every later call also returns
		// false.
		return (index < toc.size());
	}

	/**
	 * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
	 */
	public Object getFieldValue(JRField field) throws JRException 
	{
		// Field names other than the three below give null; the three need a prior next() that
		// returned true.
		Object value = null;
		
		String fieldName = field.getName();
		
		if ("entryText".equals(fieldName))
		{
			value = toc.get(index).entryText;
		}
		else if ("pageIndex".equals(fieldName))
		{
			value = toc.get(index).pageIndex;
		}
		else if ("reference".equals(fieldName))
		{
			value = toc.get(index).reference;
		}
		return value;
	}

	public void addEntry(String entryText, int pageNumber, String reference)
	{
		toc.add(new Entry (entryText, pageNumber, reference));
	}
	
	/**
	 * Internal container for table of contents entries
	 */
	private class Entry implements Serializable
	{
		private static final long serialVersionUID = -4271153473063326973L;
		
		public String entryText;
		public int pageIndex;
		public String reference;
		
		public Entry(String entryText, int pageIndex, String reference)
		{
			this.entryText = entryText;
			this.pageIndex = pageIndex;
			this.reference = reference;
		}
	}


}
