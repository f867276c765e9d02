package com.jalnovia.report.bean;

/**
 * The user's profile from /api/user/info.n, with the field names the profile calls send.
 */
public class AccountInfoResponse extends BaseBean {

	public String mdn;
	public String name;
	public String idNumber;
	public String emergencyContactName;
	public String emergencyContactPhone;
	public String permanentAddress;
}
