package com.obviro.reports.api.chart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named series of chart points.
 */
public class ChartEntity<T> {

	private String name;

	private List<T> points = new ArrayList<T>();

	public String getName() {
		return name;
	}

	public void setName(String pName) throws ChartException {
		name = pName;
	}

	/**
	 * @return the live list of points
	 */
	public List<T> getPoints() {
		return points;
	}
}
