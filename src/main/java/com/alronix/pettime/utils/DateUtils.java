/*
 * Converts between date strings, Date objects and epoch milliseconds using SimpleDateFormat
 * patterns, and computes offsets, week and month bounds, and short text descriptions of times.
 * Each method builds its own formatter and calendar, so no state is shared between calls. Most
 * methods catch failures, log them and return null, -1 or the input string instead of throwing.
 * The day, hour and minute difference helpers build on one another, and formatDateStr2Desc picks
 * its wording from their results.
 */
package com.alronix.pettime.utils;

import com.alronix.pettime.utils.log.LogUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
	/**
	 * The quoted 'Z' is a literal character, so no zone offset is read or written with this
	 * pattern.
	 */
	public static final String PB_Full_Format_yyyy_MM_dd_THHmmssSSSZ = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	public static final String PB_Simple_Format_yyyy_MM_dd = "yyyy-MM-dd";

	public static final String dateFormatYMD = "yyyy-MM-dd";

	public static final String dateFormatHM = "HH:mm";

	public static final String dateFormatHMS = "HH:mm:ss";

	public static final String dateFormatYMDHM = "yyyy-MM-dd HH:mm";
	
	public static final String dateFormatYMDHMS = "yyyy-MM-dd HH:mm:ss";
	
	public static final String dateFormatMD = "MM/dd";

	public static final String dateFormatYM = "yyyy-MM";

	public static final String AM = "AM";
	
	public static final String PM = "PM"; 

	/**
	 * Uses the default locale and time zone; an unparseable string returns null.
	 */
	public static Date getDateByFormat(String dateString, String dateFormat){
		Date date = null;
		SimpleDateFormat sDf = new SimpleDateFormat(dateFormat);
		try {
			date = sDf.parse(dateString);
		} catch (ParseException e) {
			LogUtils.e(e.getMessage(), e);
		}
		return date;
	}

	public static boolean isAfterDate(String nowTime, String format, Date toDate) {
		DateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		// Parsing in UTC means nowTime is read as a UTC wall-clock time before it is compared with
		// toDate.
		TimeZone utcZone = TimeZone.getTimeZone("UTC");
		df.setTimeZone(utcZone);

		boolean isAfter = false;
		try {
			Date date = df.parse(nowTime);
			if(date != null && date.after(toDate)) {
				isAfter = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return isAfter;
	}



	/**
	 * An instance method, unlike the rest; if setTime fails, the calendar keeps its initial value
	 * and the current time is returned.
	 */
	public Date getDateByOffset(Date targetDate, int field, int offset){
		Calendar calendar = new GregorianCalendar();
		try{
			calendar.setTime(targetDate);
			calendar.add(field, offset);
		}catch(Exception e){
			LogUtils.e(e.getMessage(), e);
		}
		return calendar.getTime();
	}
	
	/**
	 * The same pattern both parses and formats, so the output keeps the input's layout;
	 * Calendar.add clamps the day, so adding one MONTH to the 31st lands on the last day of a
	 * shorter month. Only ParseException is caught.
	 */
	public static String getStringByOffset(String targetDateString ,String dateFormat,int field,int offset){
		String result = null;
		try{
			
			Calendar calendar = new GregorianCalendar();
			SimpleDateFormat sDateFormat = new SimpleDateFormat(dateFormat);
			Date date = sDateFormat.parse(targetDateString);
			calendar.setTime(date);
			calendar.add(field, offset);
			result = sDateFormat.format(calendar.getTime());
		} catch (ParseException e) {
			LogUtils.e(e.getMessage(), e);
		}
		return result;	
	}
	
	public static String getStringByOffset(Date targetTime ,String dateFormat,int field,int offset){
		String result = null;
		try{
			Calendar calendar = new GregorianCalendar();
			SimpleDateFormat sDateFormat = new SimpleDateFormat(dateFormat);
			calendar.setTime(targetTime);
			calendar.add(field, offset);
			result = sDateFormat.format(calendar.getTime());
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		return result;	
	}
	public static String getStringByFormat(Date targetDate , String dateFormat){
		SimpleDateFormat sDateFormat = new SimpleDateFormat(dateFormat);
		String result = null;
		try{
			result = sDateFormat.format(targetDate);
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		return result;
	}

	public static String getStringByDateFormat(String targetDateString, String targetFormat){
		String result = null;
		try {

			Calendar calendar = new GregorianCalendar();
			// Input must match this English month-name pattern with a 12-hour clock and AM/PM
			// marker.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("MMM dd,yyyy hh:mm:ss aa", Locale.ENGLISH);
			Date date = sDateFormat.parse(targetDateString);
			calendar.setTime(date);

			SimpleDateFormat s1DateFormat = new SimpleDateFormat(targetFormat);
			result = s1DateFormat.format(calendar.getTime());
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		return result;
	}



	public static String getStringByFormat(String targetDateString, String dateFormat) {
		String result = null;
		try {
			Calendar calendar = new GregorianCalendar();
			// The input is read as "yyyy-MM-dd HH:mm:ss" whatever the output pattern is.
			SimpleDateFormat sDateFormat = new SimpleDateFormat(PB_Simple_Format_yyyy_MM_dd + " HH:mm:ss");
			Date date = sDateFormat.parse(targetDateString);
			calendar.setTime(date);

			SimpleDateFormat s1DateFormat = new SimpleDateFormat(dateFormat);
			result = s1DateFormat.format(calendar.getTime());
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		return result;
	}

	public static String getStringByFormat(long time, String dateFormat) {
		String result = null;
		try {
			SimpleDateFormat sDateFormat = new SimpleDateFormat(dateFormat);
			// format(Object) accepts a Number and treats it as epoch milliseconds.
			result = sDateFormat.format(time);
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		return result;
	}

	public static String getCurrentDate(String dateFormat)
	{
		String result = null;
		try {
			Calendar calendar = new GregorianCalendar();
			SimpleDateFormat sDateFormat = new SimpleDateFormat(dateFormat);
		    result = sDateFormat.format(calendar.getTime());
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		return result;
	}


	public static String getCurrentDateString() {
		String result = null;
		try {
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sDateFormat = new SimpleDateFormat(PB_Simple_Format_yyyy_MM_dd, Locale.ENGLISH);
		    result = sDateFormat.format(calendar.getTime());
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		return result;
	}
	
	public static String getCurrentDateByOffset(String dateFormat,int field,int offset){
		String result = null;
		try {
			SimpleDateFormat sDateFormat = new SimpleDateFormat(dateFormat);
			Calendar calendar = new GregorianCalendar();
			calendar.add(field, offset);
			result = sDateFormat.format(calendar.getTime());
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Counts calendar-date boundaries, not 24-hour spans: 23:59 and 00:01 of the next day give 1.
	 * For adjacent years the year length closes the gap, e.g. January 2 against December 31 of a
	 * 365-day year gives 2 - 365 + 365 = 2.
	 */
	public static int getOffectDay(long time1,long time2){
		Calendar calendartime1 = Calendar.getInstance();
		calendartime1.setTimeInMillis(time1);
		Calendar calendartime2 = Calendar.getInstance();
		calendartime2.setTimeInMillis(time2);
		
		int year1 = calendartime1.get(Calendar.YEAR);
		int year2 = calendartime2.get(Calendar.YEAR);
		int day1 = calendartime1.get(Calendar.DAY_OF_YEAR);
		int day2 = calendartime2.get(Calendar.DAY_OF_YEAR);
		
		int commDay = day1 - day2;
		
		int commYear = year1 - year2;
		if(commYear > 0){
			commDay = commDay + calendartime2.getActualMaximum(Calendar.DAY_OF_YEAR);
		}else if(commYear < 0){
			// Here time1 lies in the earlier year, e.g. December 31 (day 365) against January 1
			// gives 364 - 365 = -1.
			commDay = commDay - calendartime1.getActualMaximum(Calendar.DAY_OF_YEAR);
		}
		
		return commDay;
	}
	
	public static int getOffectHour(long time1,long time2){
		Calendar calendartime1 = Calendar.getInstance();
		calendartime1.setTimeInMillis(time1);
		Calendar calendartime2 = Calendar.getInstance();
		calendartime2.setTimeInMillis(time2);
		
		int hour1 = calendartime1.get(Calendar.HOUR_OF_DAY);
		int hour2 = calendartime2.get(Calendar.HOUR_OF_DAY);
		
		int commHour = hour1 - hour2;
		// Hour-of-day difference plus whole days, so 10:59 against 09:00 on the same day gives 1.
		commHour = commHour + 24*getOffectDay(time1,time2);
		return commHour;
	}
	public static int getOffectMinutes(long time1,long time2){
		Calendar calendartime1 = Calendar.getInstance();
		calendartime1.setTimeInMillis(time1);
		Calendar calendartime2 = Calendar.getInstance();
		calendartime2.setTimeInMillis(time2);
		
		int minutes1 = calendartime1.get(Calendar.MINUTE);
		int minutes2 = calendartime2.get(Calendar.MINUTE);
		
		int commMinutes = minutes1 - minutes2;
		// Minute difference plus 60 times the hour result, giving minute boundaries crossed
		// between the two times.
		commMinutes = commMinutes + 60*getOffectHour(time1,time2);
		
		return commMinutes;
	}
	
	public static String getFirstDayOfWeek(String dateFormat) {
		return getDayOfWeek(dateFormat, Calendar.MONDAY);
	}

	public static String getLastDayOfWeek(String dateFormat) {
		return getDayOfWeek(dateFormat, Calendar.SUNDAY);
	}
	/**
	 * Calendar numbers SUNDAY as 1 through SATURDAY as 7, and results keep the current time of
	 * day.
	 */
	private static String getDayOfWeek(String dateFormat, int targetDay) {
		String result = null;
		try {
			Calendar calendar = new GregorianCalendar();
			SimpleDateFormat sDateFormat = new SimpleDateFormat(dateFormat);
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			if (dayOfWeek == targetDay) {
				result = sDateFormat.format(calendar.getTime());
			} else {
				int gap = targetDay - dayOfWeek;
				if(targetDay == Calendar.SUNDAY) {
					// gap is 1 - dayOfWeek here, so this adds 8 - dayOfWeek days, e.g. Wednesday
					// (4) moves forward 4 days to Sunday.
					int addNumber = 7 - Math.abs(gap);
					calendar.add(Calendar.DATE, addNumber);
				} else {
					// The week runs Monday to Sunday, so on a Sunday the other days lie behind.
					calendar.add(Calendar.DATE, dayOfWeek == Calendar.SUNDAY ? gap - 7 : gap);
				}

				result = sDateFormat.format(calendar.getTime());
			}
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		return result;
	}
	
	
	public static String getFirstDayOfMonth(String dateFormat) {
		String result = null;
		try {
			Calendar calendar = new GregorianCalendar();
			SimpleDateFormat sDateFormat = new SimpleDateFormat(dateFormat);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			result = sDateFormat.format(calendar.getTime());
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		return result;
	}
	
	public static String getLastDayOfMonth(String dateFormat) {
		String result = null;
		try {
			Calendar calendar = new GregorianCalendar();
			SimpleDateFormat sDateFormat = new SimpleDateFormat(dateFormat);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			// roll changes the day without carrying into the month, so stepping back from day 1
			// wraps to this month's last day.
			calendar.roll(Calendar.DAY_OF_MONTH, -1);
			result = sDateFormat.format(calendar.getTime());
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		return result;
	}
	
	
	public static long getFirstTimeOfDay() {
		long result = -1;
		try {
				// Rebuilding today's date with a midnight time and parsing it gives local midnight
				// in milliseconds; any failure leaves -1.
				String newDateStr = getCurrentDate(dateFormatYMD)+" 00:00:00";
				Date date = getDateByFormat(newDateStr, dateFormatYMDHMS);
				result = date.getTime();
		}catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		return result;
	}
	
	public static long getLastTimeOfDay() {
		long result = -1;
		try {
			// lenient parsing turns "24:00:00" into midnight of the next day
			String newDateStr = getCurrentDate(dateFormatYMD)+" 24:00:00";
					Date date = getDateByFormat(newDateStr, dateFormatYMDHMS);
					result = date.getTime();
		}catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		return result;
	}

	public static boolean isLeapYear(int curYear) {
		// Gregorian rule: a multiple of 100 is leap only if it is also a multiple of 400.
		return (curYear % 4 == 0 && curYear % 100 != 0) || (curYear % 400 == 0);
	}


	/**
	 * Input must be "yyyy-MM-dd HH:mm:ss"; if it fails to parse, the original string comes back
	 * unchanged.
	 */
	public static String  formatDateStr2Desc(String dateString, String dateFormat) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(dateFormatYMDHMS);
		Calendar todayCal = Calendar.getInstance();
		Calendar oldCal = Calendar.getInstance();
		String dateDescription = dateString;
		try {
			Date oldDate = sDateFormat.parse(dateString);
			oldCal.setTime(oldDate);
			Date today = new Date();
			todayCal.setTime(today);
			int offectDay = getOffectDay(todayCal.getTimeInMillis(),
					oldCal.getTimeInMillis());
			if (offectDay == 0) {
				int offectHour = getOffectHour(todayCal.getTimeInMillis(),
						oldCal.getTimeInMillis());
				// Same calendar day and at least one hour boundary crossed gives the today prefix
				// with HH:mm.
				if (offectHour > 0) {
					String temp = getStringByFormat(dateString, dateFormatHM);
					return "今天" + temp;
				} else if (offectHour >= 0) {
					if (offectHour == 0) {
						int offectMin = getOffectMinutes(
								todayCal.getTimeInMillis(),
								oldCal.getTimeInMillis());
						// Only hour difference 0 reaches here; a positive minute count gives the
						// minutes-ago text and 0 the just-now text.
						if (offectMin > 0) {
							return offectMin + "分钟前";
						} else if (offectMin >= 0) {
							return "刚刚";
						}
					}
				}
			}
			// Other days, and negative differences from times later than now, fall through to
			// plain reformatting with dateFormat.
			String temp = getStringByFormat(dateString, dateFormat);
			if (!Utils.isEmptyString(temp)) {
				dateDescription = temp;
			}
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		return dateDescription;
	}
	
	
	 public static String getWeekNumber(String targetDateString, String dateFormat) {
		{
			Calendar calendar = new GregorianCalendar();
			SimpleDateFormat sDateFormat = new SimpleDateFormat(dateFormat);
			int weekIndex = 0;
			try {
				Date date = sDateFormat.parse(targetDateString);
				calendar.setTime(date);
				weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			} catch (Exception e) {
				LogUtils.e(e.getMessage(), e);
				// A parse failure returns an error label instead of a day name.
				return "错误";
			}
			// weekIndex 0 is Sunday
			String result = "星期日";
			switch (weekIndex) {
				case 1:
					result = "星期一";
					break;
				case 2:
					result = "星期二";
					break;
				case 3:
					result = "星期三";
					break;
				case 4:
					result = "星期四";
					break;
				case 5:
					result = "星期五";
					break;
				case 6:
					result = "星期六";
					break;
				default:
					break;
			}
			return result;
		}
	 }
	 
	
	
	
	public static String getTimeQuantum(String time, String dateFormat){
		Date date = getDateByFormat(time, dateFormat);
		// Date.getHours reads the local hour, so 12 to 23 give PM and 0 to 11 give AM.
		int hour = date.getHours();
		if(hour >= 12){
			return PM;
		}else{
			return AM;
		}
		
	}
	
	public static String getTimeDescription(long time) {
		// Exactly 1000 stays in the millisecond branch. 125000 gives 125 seconds, which is 2
		// minutes and 5 seconds; 1500 truncates to 1 second.
		if (time > 1000) {
			long duration_second_total = time / 1000;
			long duration_minutes = duration_second_total / 60;
			if (duration_minutes >= 1) {
				return duration_minutes+"分"+duration_second_total % 60+"秒";
			} else {
				return duration_second_total+"秒";
			}
		} else {
			long duration_millisecond = time;
			return duration_millisecond+"毫秒";
		}
	}


}
