/*
 * Equality and hash use only id, so two articles with the same id are equal whatever their titles;
 * with a null id, equals is always false.
 */
package com.jalnovia.report.bean;

/**
 * One article of the common questions list.
 */
public class CommonQuestionBody extends BaseBean {

	private String id;
	private String title;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CommonQuestionBody && id != null && id.equals(((CommonQuestionBody) other).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
