/*
 * Serializable record of one reported case: id, time and address as text, a status code, a reply
 * permission flag, a description and an attachment id. Identity rests on caseId alone, so equals
 * and hashCode ignore every other field. Two records for the same case therefore match even after
 * its status changes. Keep both methods on the same field so hash-based collections stay
 * consistent.
 */
package com.jalnovia.report.bean;

public class ReportRecord extends BaseBean {
	
	/**
	 * 案件id
	 */
	private String caseId;
	/**
	 * 事发时间
	 */
	private String timeOfCase;
	/**
	 * 案件状态
	 * 0：未接警
	 * 1：已接警
	 * 2：受理
	 * 3：出勤
	 * 4：到场
	 * 5：处理
	 * 6：结束
	 * 7：撤销
	 * 8：取消
	 */
	private String statusId;
	/**
	 * 事发地址
	 */
	private String address;
	/**
	 * 是否允许回复
	 * 0：不允许
	 * 1：允许
	 * (在案件已经被撤销或者撤销后 不允许回复)
	 */
	private int isAllowReply;
	/**
	 * 案件描述
	 */
	private String description;
	/**
	 * 附件id
	 */
	private String imageAttachmentId;
	/**
	 * Argument order differs from field order: isAllowReply comes fourth, before address, so
	 * callers must pass the int in that position.
	 */
	public ReportRecord(
			String caseId,
			String timeOfCase, 
			String statusId,
			int isAllowReply,
			String address,
			String description,
			String imageAttachmentId) {
		this.caseId = caseId;
		this.timeOfCase = timeOfCase;
		this.statusId = statusId;
		this.isAllowReply = isAllowReply;
		this.address = address;
		this.description = description;
		this.imageAttachmentId = imageAttachmentId;
	}
	
	public String getCaseId() {
		return caseId;
	}

	public void setCaseId(String caseId) {
		this.caseId = caseId;
	}

	public String getTimeOfCase() {
		return timeOfCase;
	}
	public void setTimeOfCase(String timeOfCase) {
		this.timeOfCase = timeOfCase;
	}
	public String getStatusId() {
		return statusId;
	}
	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public int getIsAllowReply() {
		return isAllowReply;
	}
	public void setIsAllowReply(int isAllowReply) {
		this.isAllowReply = isAllowReply;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getImageAttachmentId() {
		return imageAttachmentId;
	}
	public void setImageAttachmentId(String imageAttachmentId) {
		this.imageAttachmentId = imageAttachmentId;
	}
	/** The same case, whatever its state: ReportRecordActivity.setData relies on it to skip a page delivered twice. */
	@Override
	public boolean equals(Object other) {
		// Objects.equals treats two null caseIds as equal, so all records without an id count as
		// one; an instance of a subclass with the same caseId also matches.
		return other instanceof ReportRecord && java.util.Objects.equals(caseId, ((ReportRecord) other).caseId);
	}
	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null caseId, which agrees with equals.
		return java.util.Objects.hashCode(caseId);
	}
	
	
	
	

}
