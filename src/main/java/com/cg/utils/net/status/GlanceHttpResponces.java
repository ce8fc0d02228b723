package com.cg.utils.net.status;

/** static class defines rest webservice  httpReponce custom status code
 */
public class GlanceHttpResponces extends ResponsesManager {


	/**
	 * Lookups by code scan only this class's fields, so keep each code unique. 1001 equals
	 * InternalResponces.VOLLEYERROR, so isException treats a response with this status as internal
	 * and giveBack sends it to failure.
	 */
	public static final Status UNKNOW_ERROR_CODE = new Status(1001,"unknown error code");
	public static final Status MALFORMED_SCOPE_URI = new Status(1002,"malformed scope uri");
	public static final Status GENERIC_ERROR = new Status(1006,"generic error code");
	
	
	
	/**
	 * Only 200 means OK. JSON_NO_RESULT uses 0, and 198 and 199 sit below 200, so ranges alone do
	 * not separate success from error.
	 */
	public static final Status JSON_OK = new Status(200,"OK");
	/**Your request returned no results
	 */
	public static final Status JSON_NO_RESULT = new Status(0,"Your request returned no results");
	/**There was an SQL error
	 */
	public static final Status JSON_SQL_ERROR = new Status(501,"There was an SQL error");

	/**json validation error
	 */
	public static final Status JSON_VALIDATION_ERROR = new Status(199,"Validation Error");

	public static final Status JSON_CONDITION_ERROR = new Status(198,"False condition not provided for in position POS");

	/**Unauthorized request
	 */
	public static final Status JSON_UNAUTHORIZED_REQUEST = new Status(403,"Unauthorized request");
	
	/**Page not found.
	 */
	public static final Status JSON_NOT_FOUND = new Status(404,"Page not found.");

	/**Facebook error
	 */

	public static final Status JSON_FACEBOOK_ERROR = new Status(666,"Facebook error");

	public static final Status JSON_ERROR = new Status(502,"errore json ci fu");

	/**Invalid parameters
	 */

	public static final Status JSON_INVALID_PARAMETERS = new Status(503,"Invalid parameters  Error");
	
	public static final Status JSON_MALFORMED_ACTIONKEY = new Status(504,"ActionKey Malformed");
	public static final Status JSON_INSUFFICENT_PARAMS = new Status(505,"insufficent parameters.");
	/**
	 * OAuth errors run from 506 to 522 without gaps. A new code must also avoid every value in
	 * InternalResponces: for example, a server status of 700 would make isException true and route
	 * the response to failure.
	 */
	public static final Status JSON_OAUTH_ERROR = new Status(506,"OpenAuth request Error");
	public static final Status JSON_OAUTH_ACCESSTOKEN_EXPIRED = new Status(507,"openAuth Accesstoken Expired");
	
	/**
	 *   oauth errore. while has been writing monitor feature
	 */
	public static final Status JSON_OAUTH_MONITORING_ERROR = new Status(508,"oauth error while has been writing monitor feature");
	public static final Status OAUTH2_ERROR_INVALID_REDIRECT_URI = new Status(509,"invalid_redirect");

	public static final Status OAUTH2_ERROR_INVALID_CLIENT = new Status(510,"invalid client");
	
	/** no outrize 
	 *service configuration and/or if the response to grant the returned error. */
	public static final Status OAUTH2_ERROR_UNAUTHORIZED_CLIENT = new Status(511,"unauthorized client");
	
	/**
	 *   uses the authorization code grant type but not included response_type code parameters.
	 */
	public static final Status OAUTH2_ERROR_UNSUPPORTED_RESPONSE_TYPE = new Status(512,"unsupported responsetype");
	
	
	/**
	 *   the server only supports a valid offline value (not empty also) for the access_type parameter.
	 */
	public static final Status OAUTH2_ERROR_UNSUPPORTED_ACCESS_TYPE = new Status(513,"unsupported accesstype");
	
	/** a request parameter was modified by a third party 
	 *    It is reacceso clients are cross-site forgery.
	 */
	public static final Status OAUTH2_ERROR_INVALID_STATE = new Status(514,"invalid state");
	
	public static final Status OAUTH2_ERROR_INVALID_TOKEN = new Status(515,"invalid token");
	public static final Status OAUTH2_ERROR_INVALID_GRANT = new Status(516,"invalid grant");
	public static final Status OAUTH2_ERROR_INSUFFICIENT_SCOPE = new Status(517,"insufficent scope");
	public static final Status OAUTH2_ERROR_INVALID_SCOPE = new Status(518,"invalid scope");
	/**
	 *  the user has Denied the Authorizing Request
	 */
	public static final Status OAUTH2_ERROR_USER_DENIED = new Status(519,"user denied");

	/**The request is missing a required parameter, includes an unsupported parameter value, or is otherwise malformed.
	 * */
	
	public static final Status OAUTH2_ERROR_INVALID_REQUEST = new Status(520,"invalid request");


	public static final Status OAUTH2_FBTOKEN_DENIED = new Status(521,"facebook token denied");;

	public static final Status DATAS_ALREADY_UPDATED = new Status(522,"Requested Datas are Already Updated");;





}
