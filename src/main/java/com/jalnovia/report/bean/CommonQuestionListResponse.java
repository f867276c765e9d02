package com.jalnovia.report.bean;

import java.util.List;

/**
 * A page of common questions: {"result": [...], "pageCount": "n"}.
 */
public class CommonQuestionListResponse extends BaseBean {

	private List<CommonQuestionBody> result;
	private String pageCount;

	public List<CommonQuestionBody> getResult() {
		return result;
	}

	public String getPageCount() {
		return pageCount;
	}
}
