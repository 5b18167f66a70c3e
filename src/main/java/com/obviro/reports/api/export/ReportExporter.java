/*
 * Fills a compiled JasperReports report from parameters and a data source, then writes the filled
 * print to a file in the format chosen by report type code. Codes other than 0, 3 and 4 have no
 * format and are rejected.
 */
package com.obviro.reports.api.export;

import com.obviro.reports.api.exceptions.ReportException;

import java.io.File;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

/**
 * Fills reports and writes them out: report type 0 as PDF, 3 as CSV and 4 as HTML.
 */
public class ReportExporter {

	public static JasperPrint populateReport(JasperReport pReport, Map<String, Object> pParameters, JRDataSource pDataSource)
			throws JRException {
		// Any JRException from filling passes straight to the caller.
		return JasperFillManager.fillReport(pReport, pParameters, pDataSource);
	}

	/**
	 * @return the path of the written file
	 * @throws ReportException for a report type that has no format
	 */
	public static String exportReport(File pFile, int pReportType, JasperPrint pPrint, Map<String, Object> pParameters)
			throws JRException {
		// The absolute path is passed to the PDF and HTML exporters and also returned.
		String _path = pFile.getAbsolutePath();
		switch (pReportType) {
		case 0:
			JasperExportManager.exportReportToPdfFile(pPrint, _path);
			break;
		case 3:
			// CSV writes to the File itself through an exporter that is given the print as input.
			JRCsvExporter _exporter = new JRCsvExporter();
			_exporter.setExporterInput(new SimpleExporterInput(pPrint));
			_exporter.setExporterOutput(new SimpleWriterExporterOutput(pFile));
			_exporter.exportReport();
			break;
		case 4:
			JasperExportManager.exportReportToHtmlFile(pPrint, _path);
			break;
		default:
			// ReportException extends JRException, so it fits the declared throws clause; nothing
			// is written for an unknown code.
			throw new ReportException("Unsupported report type: " + pReportType);
		}
		return _path;
	}
}
