/*
 * Holds the details of an available release: its version string, the attachment id of the latest
 * version, the release node text and whether the upgrade is forced. It isn't a BaseBean, so it
 * doesn't implement Serializable. Values come in through the constructor, and the setters can
 * change them later.
 */
package com.jalnovia.report.bean;

public class UpdateResponse{
	
	/**
	 * 版本号
	 */
	private String version;
	/**
	 * 最新版本的附件id
	 */
	private String attachmentId;
	/**
	 * 发布节点
	 */
	private String releaseNode;
	/**
	 * 是否强制更新
	 */
	private boolean isForcedToUpgrade;
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	public String getAttachmentId() {
		return attachmentId;
	}
	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}
	public String getReleaseNode() {
		return releaseNode;
	}
	public void setReleaseNode(String releaseNode) {
		this.releaseNode = releaseNode;
	}
	public boolean isForcedToUpgrade() {
		return isForcedToUpgrade;
	}
	public void setForcedToUpgrade(boolean isForcedToUpgrade) {
		this.isForcedToUpgrade = isForcedToUpgrade;
	}
	public UpdateResponse(String version, String attachmentId,
			String releaseNode, boolean isForcedToUpgrade) {
		super();
		this.version = version;
		this.attachmentId = attachmentId;
		this.releaseNode = releaseNode;
		this.isForcedToUpgrade = isForcedToUpgrade;
	}
}
