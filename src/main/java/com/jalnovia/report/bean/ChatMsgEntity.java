package com.jalnovia.report.bean;

import android.graphics.Bitmap;

/**
 * One chat message. Natural order is by createTime, so a sorted list runs oldest first.
 */
public class ChatMsgEntity extends BaseBean implements Comparable<ChatMsgEntity>{
	
	/**
	 * 当前登陆用户的id或者其他用户的id
	 */
	private String partyId;
	/**
	 * 当前系统时间
	 */
	private long createTime;
	/**
	 * 聊天信息
	 */
	private String comments;
	/**
	 * 回复方式
	 */
	private String replyTypeId;
	/**
	 * 是否是在聊天左边（对方发过来的）或者是聊天右边（自己发送的）
	 */
	private boolean isComMeg = true;
	/**
	 * 图片或者视频的地址
	 */
	private String path;
	/**
	 * mp4图像地址
	 */
	private String mp4ImagePath;
	
	/**
	 * Neither constructor sets this, so it stays null until it is assigned directly.
	 */
	public Bitmap bitmap;
	
	/**
	 * @param partyId
	 * @param createTime
	 * @param comments
	 * @param replyTypeId
	 * @param isComMeg
	 * @param path
	 */
	public ChatMsgEntity(String partyId, long createTime, String comments, String replyTypeId,
			boolean isComMeg, String path) {
		
		this.partyId = partyId;
		this.createTime = createTime;
		this.comments = comments;
		this.replyTypeId = replyTypeId;
		// Both constructors overwrite the default of true, so that default never survives
		// construction here.
		this.isComMeg = isComMeg;
		this.path = path;
	}
    
    /**
     * 带视频截图地址的构造方法
     * @param partyId
     * @param createTime
     * @param comments
     * @param replyTypeId
     * @param isComMeg
     * @param path
     * @param mp4ImagePath
     */
    public ChatMsgEntity(String partyId, long createTime, String comments, String replyTypeId,
			boolean isComMeg, String path, String mp4ImagePath) {
		
		this.partyId = partyId;
		this.createTime = createTime;
		this.comments = comments;
		this.replyTypeId = replyTypeId;
		this.isComMeg = isComMeg;
		// Only this constructor fills mp4ImagePath; the shorter one leaves it null.
		this.path = path;
		this.mp4ImagePath = mp4ImagePath;
	}


	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the mp4ImagePath
	 */
	public String getMp4ImagePath() {
		return mp4ImagePath;
	}

	/**
	 * @param mp4ImagePath the mp4ImagePath to set
	 */
	public void setMp4ImagePath(String mp4ImagePath) {
		this.mp4ImagePath = mp4ImagePath;
	}

	public String getPartyId() {
		return partyId;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/**
	 * DBUtil uses this value as the file_id key when it stores or looks up local media paths.
	 */
	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getReplyTypeId() {
		return replyTypeId;
	}

	public void setReplyTypeId(String replyTypeId) {
		this.replyTypeId = replyTypeId;
	}
	public boolean isComMeg() {
		return isComMeg;
	}

	public void setComMeg(boolean isComMeg) {
		this.isComMeg = isComMeg;
	}

	@Override
	public int compareTo(ChatMsgEntity chatMsgEntity) {
		// Ascending by createTime: 100 against 200 gives -1, 200 against 100 gives 1, and equal
		// times give 0, so such messages keep their order.
		return Long.compare(createTime, chatMsgEntity.createTime);
	}
	
	
}
