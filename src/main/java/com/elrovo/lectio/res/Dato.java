/*
 * Static calendar helpers for the schedule. They turn epoch milliseconds into week codes, compact
 * date and time numbers, Danish day names and short display strings. A week code is a two-digit
 * week followed by the week's year, and getCalendar turns one back into that week's Monday. All of
 * them use Calendar.getInstance, so week numbering and time zone follow the device defaults.
 */
package com.elrovo.lectio.res;

import java.util.Calendar;

public class Dato {


	public static Calendar setDate(int year, int month, int day) {
		Calendar d = Calendar.getInstance();
		// Starting from the epoch zeroes the minute, second and millisecond fields that set leaves
		// untouched.
		d.setTimeInMillis(0);
		d.set(year, month, day);
		d.set(Calendar.HOUR_OF_DAY, 0);
		return d;
	}

	public static long removeTimeOfDay(long l) {
		Calendar d = Calendar.getInstance();
		d.setTimeInMillis(l);
		removeTimeOfDay(d);
		return d.getTimeInMillis();
	}

	public static Calendar removeTimeOfDay(Calendar d) {

		// Both the 24-hour and 12-hour fields are zeroed, so the result is midnight whichever
		// field the calendar resolves the hour from.
		d.set(Calendar.HOUR_OF_DAY, 0);
		d.set(Calendar.HOUR, 0);
		d.set(Calendar.AM_PM, 0);
		d.set(Calendar.MINUTE, 0);
		d.set(Calendar.SECOND, 0);
		d.set(Calendar.MILLISECOND, 0);

		return d;
	}

	public static String getWeekCode(long l) { 
		Calendar d = Calendar.getInstance();
		d.setTimeInMillis(l);
		return getWeekCode(d);
	}
	
	public static Calendar getCalendar(String weekcode){
		// Expects the getWeekCode format: the first two characters are the week, and the rest is
		// the year.
		int week = Integer.parseInt(weekcode.substring(0,2));
		int year = Integer.parseInt(weekcode.substring(2));
		Calendar d = Calendar.getInstance();
		d.setTimeInMillis(0);
		d.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		d.set(Calendar.WEEK_OF_YEAR, week);
		d.set(Calendar.YEAR, year);
		Dato.removeTimeOfDay(d);
		return d;
	}

	public static String getWeekCode(Calendar d) { 
		// The year is the week's own: early January can lie in the old year's last week and late
		// December in the new year's first.
		int year = d.get(Calendar.YEAR);
		if (d.get(Calendar.WEEK_OF_YEAR) == 1 && d.get(Calendar.MONTH) == Calendar.DECEMBER)
			year++;
		else if (d.get(Calendar.WEEK_OF_YEAR) >= 52 && d.get(Calendar.MONTH) == Calendar.JANUARY)
			year--;
		// The week is zero-padded, so week 3 gives "03" followed by the year, which keeps
		// getCalendar's two-character split valid.
		return (d.get(Calendar.WEEK_OF_YEAR) < 10 ?
				"0" + d.get(Calendar.WEEK_OF_YEAR) + year :
				""  + d.get(Calendar.WEEK_OF_YEAR) + year);
	}


	public static int getDate(long l) {
		Calendar d = Calendar.getInstance();
		d.setTimeInMillis(l);
		return  getDate(d);
	}

	public static int getDate(Calendar d) { 
		// The month is zero-based here, so the 3rd day of March gives year * 10000 + 203.
		return 	d.get(Calendar.YEAR)* 10000 + 
				d.get(Calendar.MONTH)* 100 + 
				d.get(Calendar.DAY_OF_MONTH); 
	}

	public static String getDay(long l) {
		Calendar d = Calendar.getInstance();
		d.setTimeInMillis(l);
		return getDay(d.get(Calendar.DAY_OF_WEEK));
	}

	/**
	 * returns the name of the day in danish in a string
	 */
	public static String getDay(int DAY_OF_WEEK) {
		String s;
		switch (DAY_OF_WEEK) {
			case Calendar.MONDAY:
				s = "Mandag";
				break;
			case Calendar.TUESDAY:
				s = "Tirsdag";
				break;
			case Calendar.WEDNESDAY:
				s = "Onsdag";
				break;
			case Calendar.THURSDAY:
				s = "Torsdag";
				break;
			case Calendar.FRIDAY:
				s = "Fredag";
				break;
			case Calendar.SATURDAY:
				s = "Lørdag";
				break;
			case Calendar.SUNDAY:
				s = "Søndag";
				break;
			default: //cant really happen
				s = "ukendt";
				break;
		}
		return s;
	}

	public static int getDayInt(long l) {
		Calendar d = Calendar.getInstance();
		d.setTimeInMillis(l);
		return getDayInt(d);
	}

	public static int getDayInt(Calendar d) {
		int i;
		// Monday gives 0 and Sunday gives 6, for indexing a Monday-first week.
		switch (d.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY:
				i = 0;
				break;
			case Calendar.TUESDAY:
				i = 1;
				break;
			case Calendar.WEDNESDAY:
				i = 2;
				break;
			case Calendar.THURSDAY:
				i = 3;
				break;
			case Calendar.FRIDAY:
				i = 4;
				break;
			case Calendar.SATURDAY:
				i = 5;
				break;
			case Calendar.SUNDAY:
				i = 6;
				break;
			default: //cant really happen
				i = -1;
				break;
		}
		return i;
	}

	public static String getShortDate(long l) {
		Calendar d = Calendar.getInstance();
		d.setTimeInMillis(l);
		return getShortDate(d);
	}


	public static String getShortDate(Calendar d) {
		// Calendar months are zero-based, so 1 is added for display as day/month.
		return d.get(Calendar.DAY_OF_MONTH) +"/"+ (d.get(Calendar.MONTH) + 1);
	}
	
	public static String getShortTime(long l) {
		Calendar d = Calendar.getInstance();
		d.setTimeInMillis(l);
		// The hour is not padded and the minute is, so 9:05 gives "9:05".
		return "" + d.get(Calendar.HOUR_OF_DAY) + (d.get(Calendar.MINUTE) < 10 ? ":0" : ":") + d.get(Calendar.MINUTE);
	}
	
	public static int getTime(Calendar d) {
		// 14:30 gives 1430.
		return d.get(Calendar.HOUR_OF_DAY)*100 + d.get(Calendar.MINUTE);
	}

}
