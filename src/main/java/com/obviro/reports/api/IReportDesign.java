package com.obviro.reports.api;

import com.obviro.reports.api.exceptions.ReportException;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * A report design that can be filled.
 */
public interface IReportDesign {

	JasperDesign getDesign();

	/**
	 * Lays the report out for the report type and fills it.
	 */
	JasperPrint populateReport(int pReportType) throws ReportException;

	IReportTitle getReportTitleParams();
}
