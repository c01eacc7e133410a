/*
 * Static helpers that turn seconds and epoch milliseconds into text, shift the current time,
 * measure the gap between two dates in a chosen unit, convert a UTC time string and test expiry.
 * SecDiff funnels into dateDiff with the Second unit, while addDays and the one-argument isExpired
 * pass fixed values to their overloads. Each call builds its own Calendar or SimpleDateFormat, so
 * the calls share no state.
 */
package com.lorvezo.vpn.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	public enum Type {
		Year,// 年
		Quarter,// 季度

		Month, // 月
		Week, // 周
		Day, // 天
		Hour, // 小时
		Minute, // 分钟
		Second // 秒
	}

	/**
	 * For example, 3725 gives m=62 and s=5, then h=1 and m=2, so "01:02:05"; hours never wrap at
	 * 24, and the padding only sets a minimum width.
	 */
	public static String formatSec2Time(long second) {
		long h = 0;
		long m = 0;
		long s = second;
		if (second >= 60) {
			m = second / 60;
			s = second % 60;
		}
		if (m >= 60) {
			h = m / 60;
			m = m % 60;
		}
		return (String.format("%02d:%02d:%02d", h, m, s));
	}
	
	public static long addDays(int days) {
		return addTime(Calendar.DATE, days);
	}
	
	/**
	 * field is a Calendar field constant such as Calendar.DATE; the result is epoch milliseconds
	 * of now plus value of that field, and a negative value moves into the past.
	 */
	public static long addTime(int field, int value) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(field, value);
		return cal.getTimeInMillis();
	}

	/**
	 * 获取与当前时间的秒差
	 */
	public static long SecDiff(Date dateTime) {
		Date now  = new Date();
		return SecDiff(dateTime,now);
	}

	/**
	 * Positive when dateTime is later than differDate, so the one-argument form gives a positive
	 * count for a future date.
	 */
	public static long SecDiff(Date dateTime, Date differDate){
		return dateDiff(Type.Second, dateTime, differDate);
	}

	/**
	 * 两个时间之间按指定单位相差多少
	 *
	 * @param type
	 *            单位
	 * @param date1
	 *            时间1
	 * @param date2
	 *            时间2
	 * @return 相差值
	 */
	public static long dateDiff(Type type, Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			return 0;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date1);
		switch (type) {
		case Year: {
			int year1 = cal.get(Calendar.YEAR);
			cal.setTime(date2);
			return year1 - cal.get(Calendar.YEAR);
		}
		// Quarters are counted as year*4 plus month/3 with zero-based months; January 2024 against
		// December 2023 gives 8096+0 minus 8092+3, which is 1.
		case Quarter: {
			int quarters = cal.get(Calendar.YEAR) * 4;
			cal.setTime(date2);
			quarters -= cal.get(Calendar.YEAR) * 4;
			cal.setTime(date1);
			quarters += cal.get(Calendar.MONTH) / 3;
			cal.setTime(date2);
			return quarters - cal.get(Calendar.MONTH) / 3;
		}
		case Month: {
			int months = cal.get(Calendar.YEAR) * 12;
			cal.setTime(date2);
			months -= cal.get(Calendar.YEAR) * 12;
			cal.setTime(date1);
			months += cal.get(Calendar.MONTH);
			cal.setTime(date2);
			return months - cal.get(Calendar.MONTH);
		}
		// Weeks count as year*52 plus WEEK_OF_YEAR, whose numbering follows the default locale's
		// week rules.
		case Week: {
			int weeks = cal.get(Calendar.YEAR) * 52;
			cal.setTime(date2);
			weeks -= cal.get(Calendar.YEAR) * 52;
			cal.setTime(date1);
			weeks += cal.get(Calendar.WEEK_OF_YEAR);
			cal.setTime(date2);
			return weeks - cal.get(Calendar.WEEK_OF_YEAR);
		}
		// Fixed units divide the millisecond gap with long division, which truncates toward zero,
		// so 47 hours is 1 day and -47 hours is -1.
		case Day:
			return (date1.getTime() - date2.getTime()) / (1000 * 3600 * 24);
		case Hour:
			return (date1.getTime() - date2.getTime()) / (1000 * 3600);
		case Minute:
			return (date1.getTime() - date2.getTime()) / (1000 * 60);
		case Second:
			return (date1.getTime() - date2.getTime()) / (1000);
		default:
			return date1.getTime() - date2.getTime();
		}
	}

	/**
	 * np picks one of the patterns for 0 to 13, and any other value uses the same pattern as 2;
	 * output is in the default time zone.
	 */
	public static String format(long time, int np) {
		SimpleDateFormat fmt = null;
		switch (np) {
		case 0:
			fmt = new SimpleDateFormat("yyyy-MM-dd");

			break;
		case 1:
			fmt = new SimpleDateFormat("HH:mm:ss");
			break;
		case 2:
			fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			break;
		case 3:
			fmt = new SimpleDateFormat("MM-dd");
			break;
		case 4:
			fmt = new SimpleDateFormat("HH:mm");
			break;
		case 5:
			fmt = new SimpleDateFormat("MM-dd HH:mm:ss");
			break;
		case 6:
			fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
			break;
		case 7:
			fmt = new SimpleDateFormat("yyyy-MM");
			break;
		case 8:
			fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			break;
		case 9:
			fmt = new SimpleDateFormat("yyyyMMddHHmmss");
			break;
		case 10:
			fmt = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
			break;
		case 11:
			fmt = new SimpleDateFormat("yyyyMMdd");
			break;
		case 12:
			fmt = new SimpleDateFormat("yyyyMM");
			break;
		case 13:
			fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			break;	
		default:
			fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			break;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return fmt.format(cal.getTime());
	}

	/**
	 * 世界时间转本地时间
	 * 
	 * @param date
	 *            时间
	 * @param formatstr
	 *            转入时时间格式yyyy-MM-dd HH:mm:ss
	 * @return Date
	 */
	public static Date utcToLocal(String date, String formatstr) {
		SimpleDateFormat formatter = new SimpleDateFormat(formatstr);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date utcDate = null;
		try {
			utcDate = formatter.parse(date);
		} catch (ParseException e) {
			return null;
		}
		// The instant is formatted in the default zone and parsed back in that zone, so only
		// fields carried by the pattern survive; either parse failing returns null.
		formatter.setTimeZone(TimeZone.getDefault());
		String dateStr = formatter.format(utcDate.getTime());
		try {
			return formatter.parse(dateStr);
		} catch (ParseException e) {
			return null;
		}
	}

	public static boolean isExpired(Date validTime){
		return isExpired(validTime,3600);
	}

	/**
	 * Expired when validTime is null or more than vaild whole seconds have passed; with 3600, a
	 * time 3600 seconds ago is still valid and 3601 is expired, while a future time never is.
	 */
	public static boolean isExpired(Date validTime,long vaild){
		if(validTime == null){
			return true;
		}else{
			Date date = new Date();
			long currentTime = date.getTime();
			long validTime2 = validTime.getTime();
			long diff = currentTime - validTime2;
			long s = diff / 1000;
			return !(s <= vaild);
		}
	}
}
