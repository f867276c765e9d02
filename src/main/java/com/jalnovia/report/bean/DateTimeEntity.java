package com.jalnovia.report.bean;

/**
 * A case time to the minute; month counts from 0, as Calendar and DatePicker count it.
 */
public class DateTimeEntity extends BaseBean {

	private int year;
	private int month;
	private int day;
	private int hour;
	private int minut;
	private int second;

	public DateTimeEntity(int year, int month, int day, int hour, int minut) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minut = minut;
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

	public int getMinut() {
		return minut;
	}

	public void setMinut(int minut) {
		this.minut = minut;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}
}
