package com.obviro.reports.api;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;

/**
 * The JasperReports data source over a report data provider: each field reads the value of the
 * column of its name in the current record.
 */
public class ReportDataSource implements JRDataSource {

	private IReportDataProvider provider;

	private Object[] record = null;

	public ReportDataSource(IReportDataProvider pProvider) {
		provider = pProvider;
	}

	@Override
	public boolean next() {
		record = provider.getNextRecord();
		return record != null;
	}

	/**
	 * A field that names no column of the provider reads null.
	 */
	@Override
	public Object getFieldValue(JRField pField) {
		int _index = provider.getAttributeInfoProvider().getAttributeRecordIndex(pField.getName());
		return (_index < 0) ? null : record[_index];
	}
}
