/*
 * Holds the network configuration: the port constants pick the scheme and host of each base
 * domain, each request URL is a base domain plus a fixed path, and getServerErrorMsg names a
 * numeric server result code. Every field is a constant expression, so Java inlines it into
 * classes that read it, such as the startup log that compares BACKEND_PORT with 9000; changing a
 * port means recompiling those callers.
 */
package com.igaworks.liveops.net;

public class LiveOpsNetConfiguration {

	public static final boolean IS_NATIVE_ANDROID_SDK = false;
	
	public static final int ADBRIX_SERVER_PORT = 80;
	
	public static final int BACKEND_PORT = 443;
	public static final int PUSH_SERVICE_PORT = 443;
	
	/**
	 * With BACKEND_PORT at 443 the chain skips the 9000 staging branch and yields the https live
	 * host with no explicit port; 9000 would give the staging host with :9000, and any other value
	 * the http live host.
	 */
	public static final String BACKEND_URL_DOMAIN = 
			BACKEND_PORT == 9000 ?
					"https://as-stg.ad-brix.com:9000" : 
						BACKEND_PORT == 443 ? 
								"https://as.ad-brix.com" :  
									"http://as.ad-brix.com";
	
	/**
	 * Port 443 gives the https live host, port 9000 the staging host, and any other port the
	 * http live host.
	 */
	public static final String PUSH_TRACKING_DOMAIN = 
			PUSH_SERVICE_PORT == 9000 ?
					"http://liveops-stg.ad-brix.com:9000" :
						PUSH_SERVICE_PORT == 443 ?
								"https://liveops.ad-brix.com" : 
									"http://liveops.ad-brix.com";
	
	/**
	 * Follows PUSH_SERVICE_PORT, not BACKEND_PORT, with the same three-way choice as
	 * PUSH_TRACKING_DOMAIN plus a fixed noticelink path.
	 */
	public static final String POPUP_TRACKING_DOMAIN = 
			PUSH_SERVICE_PORT == 9000 ?
					"http://liveops-stg.ad-brix.com:9000/v1/referrallink/noticelink" :
						PUSH_SERVICE_PORT == 443 ?
								"https://liveops.ad-brix.com/v1/referrallink/noticelink" : 
									"http://liveops.ad-brix.com/v1/referrallink/noticelink";
	
	public static final String LOGIN_USERS = BACKEND_URL_DOMAIN + "/v1/users/login";
	public static final String LOGIN_USERS_PUID = BACKEND_URL_DOMAIN + "/v1/users/loginWithPuid";
	public static final String CREATE_USERS = BACKEND_URL_DOMAIN + "/v1/users/create";
	public static final String ENABLE_PUSH_SERVICE_USERS = BACKEND_URL_DOMAIN + "/v1/users/enablePushService";
	public static final String UPDATE_REGISTRATION_USERS = BACKEND_URL_DOMAIN + "/v1/users/updateRegistration";
	public static final String SAVE_USERS = BACKEND_URL_DOMAIN + "/v1/users/save";
	
	public static final String USER_UPDATE_CONVERSION = BACKEND_URL_DOMAIN+ "/v1/users/updateConversion";
	
	public static final String POPUP_INFO_REQUEST = BACKEND_URL_DOMAIN + "/v1/users/getPopups";
	
	public static final String CREATE_COLLECTIONS = BACKEND_URL_DOMAIN + "/v1/collections/create";
	public static final String REMOVE_COLLECTIONS = BACKEND_URL_DOMAIN + "/v1/collections/remove";
	public static final String CREATE_ROW_COLLECTIONS = BACKEND_URL_DOMAIN + "/v1/collections/createRow";
	public static final String COLLECTION_COUNT = BACKEND_URL_DOMAIN + "/v1/collections/count";
	public static final String GET_COLLECTION_ROW = BACKEND_URL_DOMAIN + "/v1/collections/getRow";
	public static final String DELETE_COLLECTION_ROW = BACKEND_URL_DOMAIN + "/v1/collections/batch";
	public static final String UPDATE_COLLECTION_ROW = BACKEND_URL_DOMAIN + "/v1/collections/save";
	
	/**
	 * Built on the push tracking domain, unlike the user and collection endpoints above, which all
	 * hang off BACKEND_URL_DOMAIN.
	 */
	public static final String ADBRIX_completeTrackingSession = PUSH_TRACKING_DOMAIN + "/v1/Message/PushTrackingComplete";
	
	public static final int SUCCESS = 0;
	public static final int CANT_FIND_DOCUMENT = 1;
	public static final int COLLECTION_IS_ALREADY_EXIST = 2;
	public static final int INVALID_USER_COLLECTION_NAME = 3;
	public static final int INVALID_APP_KEY = 4;
	public static final int INVALID_MESSAGE = 5;
	public static final int INVALID_SESSION = 6;
	
	/**
	 * Only codes 1 to 6 have names; SUCCESS (0) and any other value fall to the default, so 4
	 * returns INVALID_APP_KEY while 0 returns Unknown error Code.
	 */
	public static String getServerErrorMsg( int err_code) {
		String msg = "";
		
		switch (err_code) {
		case LiveOpsNetConfiguration.CANT_FIND_DOCUMENT:
			msg = "CANT_FIND_DOCUMENT";
			break;
		case LiveOpsNetConfiguration.COLLECTION_IS_ALREADY_EXIST:
			msg = "COLLECTION_IS_ALREADY_EXIST";
			break;
		case LiveOpsNetConfiguration.INVALID_USER_COLLECTION_NAME:
			msg = "INVALID_USER_COLLECTION_NAME";
			break;
		case LiveOpsNetConfiguration.INVALID_APP_KEY:
			msg = "INVALID_APP_KEY";
			break;
		case LiveOpsNetConfiguration.INVALID_MESSAGE:
			msg = "INVALID_MESSAGE";
			break;
		case LiveOpsNetConfiguration.INVALID_SESSION:
			msg = "INVALID_SESSION";
			break;
		default:
			msg = "Unknown error Code";
			break;
		}
		
		return msg;
	}
}
