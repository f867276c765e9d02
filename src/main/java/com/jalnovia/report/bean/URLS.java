package com.jalnovia.report.bean;

public class URLS {

	// 基础域名
  public static final String API_HOST = "www.report-service.example/ApiServer";
  public static final String AUTH_HOST= "www.report-service.example/AuthServer";

  
	/**
	 * Changing this prefix changes every URL below, since each one is built from it.
	 */
	public static final String HTTPS = "https://";
	
	public static final String TOKEN = HTTPS + AUTH_HOST + "/oauth/token.n";	
	public static final String LOGIN_SMS_CODE = HTTPS + AUTH_HOST + "/oauth/loginSmsCode.n";
	public static final String REPORTED_CASE = HTTPS + API_HOST + "/api/alarm/reportedCases.n";
	public static final String REPORT = HTTPS + API_HOST + "/api/alarm/reportedCase.n";
	public static final String DOWN_LOAD = HTTPS + API_HOST + "/api/attachment/download.n";
	public static final String CASE_REPLIES = HTTPS + API_HOST + "/api/alarm/caseReplies.n";
	public static final String CASE_REPLY = HTTPS + API_HOST + "/api/alarm/caseReply.n";
	public static final String USER_FEEDBACK = HTTPS + API_HOST + "/api/userfeedback/create.n";
	public static final String ID_AUTHENTICATION = HTTPS + API_HOST + "/api/user/idAuthentication.n";
	/**
	 * The read and change constants hold the same address, so they differ only by name at call
	 * sites.
	 */
	public static final String GET_VIP_INFO = HTTPS + API_HOST + "/api/user/info.n";
	public static final String CHANGE_VIP_INFO = HTTPS + API_HOST + "/api/user/info.n";
	public static final String CHECK_IS_HAS_NEW_VERSION = HTTPS + API_HOST + "/api/client/lastVersion.n";
	public static final String PUSH_CLIENT_ID = HTTPS + API_HOST + "/api/push/bind.n";
	public static final String COMMON_QUESTION_LIST = HTTPS + API_HOST + "/api/article/articles.n";
	public static final String COMMON_QUESTION_DETAIL = HTTPS + API_HOST + "/api/article/article.n";
	/**
	 * Request codes: each value from 10001 to 10022 is taken exactly once across these constants,
	 * and REQUEST_FAIL uses -1. A new code needs a number outside that set to stay distinct when
	 * compared.
	 */
	public static final int RELATED_QUESTION_SUCCESS = 10007;
	
	public static final int REQUEST_LOGIN = 10001;
	public static final int REQUEST_REFRESH_TOKEN = 10003;
	public static final int REQUEST_REPLY = 10004;
	public static final int REQUEST_REPLY_IMAGE = 10005;
	
	public static final int REQUEST_REPORT_RECORD = 10002;
	
	
	public static final int REQUEST_FAIL = -1;
	
	public static final int REQUEST_NEW_MESSAGE_REPLY = 10006;
	
	public static final int REQUEST_REPORT = 10008;
	public static final int REQUEST_ID_AUTHENTICATION = 10009;
	
	public static final int REQUEST_CHANGE_VIP_INFO = 10010;
	public static final int REQUEST_REPLY_POSITION = 10011;
	public static final int REQUEST_ATTACH = 10012;
	public static final int REQUEST_SEND_TEXT = 10013;
	public static final int REQUEST_SEND_IMAGE_OR_VIDEO = 10014;
	public static final int REQUEST_CHAT_MESSAGE_LIST = 10015;
	public static final int REQUEST_CHANGE_EMERGENCY_CONTACT_ADDRESS = 10016;
	public static final int REQUEST_VERIFY_FAIL = 10017;
	public static final int REQUEST_HEAD_IMAGE = 10018;
	public static final int REQUEST_NEW_VERSION = 10019;
	public static final int REQUEST_SUBMIT_CLIENT_ID = 10020;
	public static final int REQUEST_REPORT_RECORD_FAIL = 10021;
	public static final int REQUEST_USER_FEEDBACK = 10022;
}
