package com.jalnovia.report.bean;

/**
 * One common question article: {"title": "...", "content": "..."}.
 */
public class CommonQuestionDetailResponse extends BaseBean {

	private String title;
	private String content;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
