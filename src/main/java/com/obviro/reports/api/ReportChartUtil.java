package com.obviro.reports.api;

import java.util.Date;
import java.util.TimeZone;

import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.Week;

/**
 * Time period helpers of the charts. The time period codes are 1 second, 2 minute, 3 hour, 4 day,
 * 5 week, 6 month and 7 quarter; any other code is a day.
 */
public class ReportChartUtil {

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	public static Class<? extends RegularTimePeriod> getTimePeriodClass(int pTimePeriod) {
		switch (pTimePeriod) {
		case 1:
			return Second.class;
		case 2:
			return Minute.class;
		case 3:
			return Hour.class;
		case 5:
			return Week.class;
		case 6:
			return Month.class;
		case 7:
			return Quarter.class;
		default:
			return Day.class;
		}
	}

	/**
	 * @return the time period of that code holding the date
	 */
	public static RegularTimePeriod createDataPoint(int pTimePeriod, Date pDate) {
		return RegularTimePeriod.createInstance(getTimePeriodClass(pTimePeriod), pDate, TimeZone.getDefault());
	}

	/**
	 * @return the number of days between ticks that gives about ten ticks from start to end, at
	 *         least 1
	 */
	public static int getTimeUnitCountForDays(Date pStart, Date pEnd) {
		return (int) Math.max(1, (pEnd.getTime() - pStart.getTime()) / DAY_MILLIS / 10);
	}
}
