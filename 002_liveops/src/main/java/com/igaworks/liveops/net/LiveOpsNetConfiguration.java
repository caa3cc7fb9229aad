/*
 * Holds the endpoint addresses the library calls and the numeric result codes the backend returns,
 * with a lookup that turns a code into its name for messages. The user and collection endpoints
 * are each built by appending a path to one HTTPS base that already carries port 443. The tracking
 * addresses use a separate plain HTTP host.
 */
package com.igaworks.liveops.net;

public class LiveOpsNetConfiguration {
	
	/** LiveOps Server */
	public static final boolean IS_NATIVE_ANDROID_SDK = true;
	
	public static final boolean USE_LIVEOPS_PAUSE_API = false;	// Android : Use Liveops Pause API
	
	public static final int BACKEND_PORT = 443;
	public static final int PUSH_SERVICE_PORT = 443;
	public static final int ADBRIX_SERVER_PORT = 80;

	/**
	 * Concatenation puts the port after the host, so changing BACKEND_PORT changes every endpoint
	 * built from this base.
	 */
	public static final String BACKEND_URL_DOMAIN = "https://backend.example"+":"+BACKEND_PORT;

    /** LiveOps User API */
	public static final String CREATE_USERS = BACKEND_URL_DOMAIN + "/v1/users/create";
	public static final String LOGIN_USERS = BACKEND_URL_DOMAIN + "/v1/users/login";
	public static final String LOGIN_USERS_PUID = BACKEND_URL_DOMAIN + "/v1/users/loginWithPuid";
	public static final String ENABLE_PUSH_SERVICE_USERS = BACKEND_URL_DOMAIN + "/v1/users/enablePushService";
	public static final String UPDATE_REGISTRATION_USERS = BACKEND_URL_DOMAIN + "/v1/users/updateRegistration"; // Push Key Update
	public static final String SAVE_USERS = BACKEND_URL_DOMAIN + "/v1/users/save";
	public static final String USER_UPDATE_CONVERSION = BACKEND_URL_DOMAIN + "/v1/users/updateConversion";
	public static final String UPDATE_ADID = BACKEND_URL_DOMAIN + "/v1/users/updateAdid";
	public static final String POPUP_INFO_REQUEST = BACKEND_URL_DOMAIN + "/v1/users/getPopups";
	
	/**
	 * No port is appended to this host, so requests use the scheme's default port.
	 */
	public static final String PUSH_TRACKING_DOMAIN = "http://tracking.example";
	public static final String POPUP_TRACKING_DOMAIN =  "http://tracking.example/v1/referrallink/noticelink";
	
    /** LiveOps Collection API */
	public static final String CREATE_COLLECTIONS = BACKEND_URL_DOMAIN + "/v1/collections/create";
	public static final String REMOVE_COLLECTIONS = BACKEND_URL_DOMAIN + "/v1/collections/remove";
	public static final String CREATE_ROW_COLLECTIONS = BACKEND_URL_DOMAIN + "/v1/collections/createRow";
	public static final String COLLECTION_COUNT = BACKEND_URL_DOMAIN + "/v1/collections/count";
	public static final String GET_COLLECTION_ROW = BACKEND_URL_DOMAIN + "/v1/collections/getRow";
	public static final String DELETE_COLLECTION_ROW = BACKEND_URL_DOMAIN + "/v1/collections/batch";
	public static final String UPDATE_COLLECTION_ROW = BACKEND_URL_DOMAIN + "/v1/collections/save";
	
	/*Complete trackingUrl */
	public static final String ADBRIX_completeTrackingSession = PUSH_TRACKING_DOMAIN + "/v1/Message/PushTrackingComplete";
	
	/** Response Result Code */
	public static final int SUCCESS = 0;
	/**
	 * SUCCESS is 0 and the error codes run from 1 to 6 in order, matching the cases in
	 * getServerErrorMsg.
	 */
	public static final int CANT_FIND_DOCUMENT = 1;
	public static final int COLLECTION_IS_ALREADY_EXIST = 2;
	public static final int INVALID_USER_COLLECTION_NAME = 3;
	public static final int INVALID_APP_KEY = 4;
	public static final int INVALID_MESSAGE = 5;
	public static final int INVALID_SESSION = 6;

	/**
	 * Maps codes 1 through 6 to their constant names, so 4 gives "INVALID_APP_KEY"; any other
	 * value, SUCCESS and 7 included, falls to the default and yields "Unknown error Code".
	 */
	public static String getServerErrorMsg(int err_code){
		String msg = "";
		switch(err_code){
			case CANT_FIND_DOCUMENT:
				msg = "CANT_FIND_DOCUMENT";
				break;
			case COLLECTION_IS_ALREADY_EXIST:
				msg = "COLLECTION_IS_ALREADY_EXIST";
				break;
			case INVALID_USER_COLLECTION_NAME:
				msg = "INVALID_USER_COLLECTION_NAME";
				break;
			case INVALID_APP_KEY:
				msg = "INVALID_APP_KEY";
				break;
			case INVALID_MESSAGE:
				msg = "INVALID_MESSAGE";
				break;
			case INVALID_SESSION:
				msg = "INVALID_SESSION";
				break;
			default :
				msg = "Unknown error Code";
				break;
		}
		return msg;
	}
}
