package com.obviro.reports.api.exceptions;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRException;

/**
 * A report that can not be laid out, filled or exported.
 */
public class ReportException extends JRException {

	private static final long serialVersionUID = 1L;

	private List<String> errors = new ArrayList<String>();

	public ReportException(String pMessage) {
		super(pMessage);
		errors.add(pMessage);
	}

	public List<String> getErrors() {
		return errors;
	}
}
