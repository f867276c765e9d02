/*
 * Holds the dotted event names for connection and sir query stages as public static strings on a
 * Profiler subclass, one constant per stage or outcome.
 */
package com.jalnovia.android.push.store;

import com.jalnovia.android.support.Profiler;

public class ConnectionEvents extends Profiler {

	/**
	 * Each value follows its constant's name: prefix, stage, then outcome, e.g. REGISTER_SUCCESS
	 * is "conn.register.success".
	 */
	public static String	OPEN								= "conn.open";
	public static String	OPEN_EXCEPTION						= "conn.open.exception";
	public static String	PROCESSOR_LOOP						= "conn.processor.loop";
	public static String	REOPEN_WAITING						= "conn.reopen.waiting";
	public static String	RECEIVE								= "conn.receive";
	public static String	RECEIVE_TIMEOUT						= "conn.receive.timeout";
	public static String	RECEIVE_EXCEPTION					= "conn.receive.exception";
	public static String	REGISTER							= "conn.register";
	public static String	REGISTER_SUCCESS					= "conn.register.success";
	public static String	LOGIN								= "conn.login";
	public static String	LOGIN_SUCCESS						= "conn.login.success";
	public static String	LOGOUT								= "conn.logout";
	public static String	LOGOUT_SUCCESS						= "conn.logout.success";
	public static String	HEARTBEAT							= "conn.heartbeat";
	public static String	HEARTBEAT_CLOSE						= "conn.heartbeat.close";
	/**
	 * The SIR_ entries use the "sir." prefix rather than "conn.".
	 */
	public static String	SIR_QUERY							= "sir.query";
	public static String	SIR_QUERY_EXCEPTION					= "sir.query.exception";

}
