package com.obviro.reports.api.export;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Prints filled reports.
 */
public class ReportPrinter {

	/**
	 * @param pDefaultPrinter true to print to the default printer with no dialog, false to show
	 *            the print dialog
	 * @return whether the pages were printed
	 */
	public static boolean printPages(JasperPrint pPrint, int pFirstPage, int pLastPage, boolean pDefaultPrinter)
			throws JRException {
		return JasperPrintManager.printPages(pPrint, pFirstPage, pLastPage, !pDefaultPrinter);
	}
}
