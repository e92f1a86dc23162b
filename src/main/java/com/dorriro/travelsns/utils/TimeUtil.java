package com.dorriro.travelsns.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats epoch-millisecond times for display.
 */
public class TimeUtil {
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * Relative time of a past moment: 刚刚, 5分钟前, 3小时前, 2天前, or the date after 30 days.
	 */
	public static String getHumanTime(long time) {
		long diff = System.currentTimeMillis() - time;
		if (diff < MINUTE) {
			return "刚刚";
		} else if (diff < HOUR) {
			return diff / MINUTE + "分钟前";
		} else if (diff < DAY) {
			return diff / HOUR + "小时前";
		} else if (diff < 30 * DAY) {
			return diff / DAY + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	/**
	 * Chat time: HH:mm today, else the full date and time.
	 */
	public static String getMsgTime(Date date) {
		if (dayDiff(date.getTime()) == 0) {
			return new SimpleDateFormat("HH:mm").format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	/**
	 * Date of a coming day: 今天, 明天, 后天, else like 03月05日.
	 */
	public static String getFutureTime(long time) {
		int days = dayDiff(time);
		if (days == 0) {
			return "今天";
		} else if (days == 1) {
			return "明天";
		} else if (days == 2) {
			return "后天";
		}
		return new SimpleDateFormat("MM月dd日").format(new Date(time));
	}

	/**
	 * Age in calendar years, e.g. 25岁.
	 */
	public static String getAge(long birthdate) {
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTimeInMillis(birthdate);
		return now.get(Calendar.YEAR) - birth.get(Calendar.YEAR) + "岁";
	}

	/** Calendar days from today to the given time; negative in the past. */
	private static int dayDiff(long time) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return (int) Math.floor((time - today.getTimeInMillis()) / (double) DAY);
	}
}
