/*
 * Serializable set of public request fields for fetching a case's replies: token, case id, a
 * view-side flag kept as an int, a sync time and a page number.
 */
package com.jalnovia.report.bean;

public class RepliesParam extends BaseBean {
	
	public String access_token;
	
	public String caseId;	
	
	public int isViewReplySideOnly;
    /**
     * 保存当前时间
     */
    public long syncTime;
    public int pageNum;
	public RepliesParam(
			String access_token,
			String caseId,
			int isViewReplySideOnly,
			long syncTime,
			int pageNum
			) {
		super();
		this.access_token = access_token;
		this.caseId = caseId;
		this.isViewReplySideOnly = isViewReplySideOnly;
		this.syncTime = syncTime;
		this.pageNum = pageNum;
	}	
	
	

}
