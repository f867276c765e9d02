/*
 * Holds a date and time as separate ints with getters and setters; nothing checks ranges, so
 * values are kept exactly as set.
 */
package com.jalnovia.report.bean;

/**
 * A case time to the minute; month counts from 0, as Calendar and DatePicker count it.
 */
public class DateTimeEntity extends BaseBean {

	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;

	/**
	 * The constructor leaves second at 0, so a time built here is whole minutes until setSecond is
	 * called; March 5, 14:30 is (year, 2, 5, 14, 30).
	 */
	public DateTimeEntity(int year, int month, int day, int hour, int minute) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}
}
