/*
 * Status constants for failures raised on the client side. GlanceResponse finds them by exception
 * class name, ignoring case, and isException finds them by code.
 */
package com.cg.utils.net.status;

public class InternalResponces extends ResponsesManager {

	
	public static final Status CONNECTION_TROUBLE = new Status(700,"server unreachable, try later");
	public static final Status JSON_TROUBLE = new Status(701,"server unreachable, try later");
	public static final Status HTTPHOSTCONNECTEXCEPTION = new Status(702,"server unreachable, try later!");
	public static final Status CONNECTEXCEPTION = new Status(703,"Connection required!!!");
	public static final Status CONNECTTIMEOUTEXCEPTION = new Status(704,"Connection Timeout!!!");
	public static final Status JsonSyntaxException = new Status(705,"server unreachable, try later");
	public static final Status SocketTimeoutException = new Status(706,"server unreachable, try later");
	public static final Status UnknownHostException = new Status (707,"server unreachable, try later");
	/**
	 * Shares 1001 with GlanceResponse's fallback code, so any unmatched exception still counts as
	 * internal.
	 */
	public static final Status VOLLEYERROR = new Status(1001,"server unreachable, try later");


	
}
