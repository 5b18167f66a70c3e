package com.obviro.reports.api.exceptions;

import java.util.List;

/**
 * A report design or data source that fails validation, with the faults found.
 */
public class ReportValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	private List<String> errors;

	public ReportValidationException(String pMessage, List<String> pErrors) {
		super(pMessage);
		errors = pErrors;
	}

	public List<String> getErrors() {
		return errors;
	}
}
