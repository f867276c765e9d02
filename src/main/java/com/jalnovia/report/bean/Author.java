/*
 * Serializable holder for a login result: access and refresh tokens, token lifetime, login status
 * and user id. All are public fields, and the constructor sets each from the argument of the same
 * name.
 */
package com.jalnovia.report.bean;

public class Author extends BaseBean {
	
	/**
	 * 访问服务端接口方法的令牌
	 */
	public String access_token;
	/**
	 * 更新访问令牌的访问令牌
	 */
	public String refresh_token;
	/**
	 * 登陆状态
	 */
	public String statusId;
	/**
	 * 令牌生命周期
	 */
	public long expires_in;
	
	/**
	 * 用户id
	 */
	public String userId;

	public Author(
			String access_token, 
			String refresh_token, 
			String statusId, 
			long expires_in,
			String userId
			) {
		
		this.access_token = access_token;
		this.refresh_token = refresh_token;
		this.statusId = statusId;
		this.expires_in = expires_in;
		this.userId = userId;
	}

	
}
