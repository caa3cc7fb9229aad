/*
 * Holds the endpoint URLs, ports and server result codes shared by the networking classes, with a
 * lookup that turns a result code into its constant's name.
 */
package com.igaworks.liveops.net;

public class LiveOpsNetConfiguration {

	/**
	 * Public and non-final, so other code can change it at run time, unlike the constants around
	 * it.
	 */
	public static boolean IS_NATIVE_ANDROID_SDK = true;
	 
	public static final boolean USE_LIVEOPS_PAUSE_API = false;
	
	
	public static final int ADBRIX_SERVER_PORT = 443;

	/**
	 * The domain can be overridden with a JVM system property; the default applies when the
	 * property is unset.
	 */
	public static final String PUSH_TRACKING_DOMAIN = System.getProperty("liveops.tracking.url", "https://liveops.ad-brix.com");
	public static final String POPUP_TRACKING_DOMAIN = PUSH_TRACKING_DOMAIN + "/v1/referrallink/noticelink";
	
	//API-----------------------------------------------------------------
	public static final int BACKEND_PORT = 443;
	public static final int PUSH_SERVICE_PORT = 443;

	/**
	 * Read once when the class loads, and every endpoint below is concatenated from it then, so
	 * setting the property afterwards changes no URL.
	 */
	public static final String BACKEND_URL_DOMAIN = System.getProperty("liveops.backend.url", "https://as.ad-brix.com:443");
		
		
	//<시작>====================================================================
	//as.ad-brix.com 속성들.
	public static final String CREATE_USERS = BACKEND_URL_DOMAIN + "/v1/users/create";
	public static final String LOGIN_USERS = BACKEND_URL_DOMAIN + "/v1/users/login";
	public static final String LOGIN_USERS_PUID = BACKEND_URL_DOMAIN + "/v1/users/loginWithPuid";
	public static final String ENABLE_PUSH_SERVICE_USERS = BACKEND_URL_DOMAIN + "/v1/users/enablePushService";
	public static final String UPDATE_REGISTRATION_USERS = BACKEND_URL_DOMAIN + "/v1/users/updateRegistration";
	public static final String SAVE_USERS = BACKEND_URL_DOMAIN + "/v1/users/save";
	public static final String USER_UPDATE_CONVERSION = BACKEND_URL_DOMAIN + "/v1/users/updateConversion";
	public static final String UPDATE_ADID = BACKEND_URL_DOMAIN + "/v1/users/updateAdid";
	public static final String POPUP_INFO_REQUEST =  BACKEND_URL_DOMAIN + "/v1/users/getPopups";
	public static final String CREATE_COLLECTIONS = BACKEND_URL_DOMAIN + "/v1/collections/create";
	public static final String REMOVE_COLLECTIONS = BACKEND_URL_DOMAIN + "/v1/collections/remove";
	 
	public static final String CREATE_ROW_COLLECTIONS = BACKEND_URL_DOMAIN + "/v1/collections/createRow";
	public static final String COLLECTION_COUNT = BACKEND_URL_DOMAIN + "/v1/collections/count";
	public static final String GET_COLLECTION_ROW = BACKEND_URL_DOMAIN + "/v1/collections/getRow";
	public static final String DELETE_COLLECTION_ROW = BACKEND_URL_DOMAIN + "/v1/collections/batch";
	public static final String UPDATE_COLLECTION_ROW = BACKEND_URL_DOMAIN + "/v1/collections/save";
	//<끝>====================================================================



	// >> ADBRIX Tracking
	public static final String ADBRIX_completeTrackingSession = PUSH_TRACKING_DOMAIN + "/v1/Message/PushTrackingComplete";

	
	//서버 에러코드 상수.
	public static final int SUCCESS = 0;
	/**
	 * These codes come back in the code field of server replies; BackendRequestManager compares
	 * them with SUCCESS.
	 */
	public static final int CANT_FIND_DOCUMENT = 1;
	public static final int COLLECTION_IS_ALREADY_EXIST = 2;
	public static final int INVALID_USER_COLLECTION_NAME = 3;
	public static final int INVALID_APP_KEY = 4;
	public static final int INVALID_MESSAGE = 5;
	public static final int INVALID_SESSION = 6;
	
	/**
	 * Returns the constant's name for codes 1 to 6 and "Unknown error Code" for anything else,
	 * SUCCESS included. For example, 4 gives INVALID_APP_KEY, while 0 and 7 both give the unknown
	 * text.
	 */
	public static String getServerErrorMsg(int err_code){
		
		String msg = "";
		switch(err_code){
			case CANT_FIND_DOCUMENT: msg = "CANT_FIND_DOCUMENT";break;
			case COLLECTION_IS_ALREADY_EXIST: msg = "COLLECTION_IS_ALREADY_EXIST";break;
			case INVALID_USER_COLLECTION_NAME: msg = "INVALID_USER_COLLECTION_NAME";break;
			case INVALID_APP_KEY: msg = "INVALID_APP_KEY";break;
			case INVALID_MESSAGE: msg = "INVALID_MESSAGE";break;
			case INVALID_SESSION: msg = "INVALID_SESSION";break;
			default: msg = "Unknown error Code";
		}
		
		return msg;
	}
	
	
}
