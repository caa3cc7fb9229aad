/*
 * Builds a server-side query for one stored class and runs it asynchronously, turning each
 * returned row into an instance of the queried Java type. Callers get a query from one of the
 * static getQuery factories, then set conditions, order, limit and skip on it. findInBackground
 * and getInBackground each read the app key from the manifest meta-data, put the stored settings
 * into one JSON request and send it through BackendRequestManager.getCollectionRow. The response
 * handler parses the reply and reports through the callback kept in a field of this query, so that
 * field is shared state between the request and its later reply.
 */
package com.igaworks.liveops.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.igaworks.liveops.net.BackendRequestManager;
import com.igaworks.liveops.net.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.liveops.utils.LiveOpsLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class LiveOpsQuery.
 * LiveOps's query class.
 * 
 * @param <T> the generic type 
 */
public class LiveOpsQuery<T extends LiveOpsObject> {
	
	/**
	 * Type that createInstance instantiates for each returned row, so it needs a no-argument
	 * constructor that newInstance can reach.
	 */
	private Class<T> c;

	private String className = "";
	/**
	 * Condition object sent as "where" by findInBackground; each where* method puts one entry
	 * under the column name, so a second condition on the same column replaces the first. For
	 * example, whereGreaterThan("score", 10) followed by whereLessThan("score", 20) leaves only
	 * {"$lt":20} for score.
	 */
	private JSONObject whereObj;
	/**
	 * Limit and skip are sent only when greater than zero, so the default 0, or any negative
	 * value, leaves them out of the request.
	 */
	private int limitNumber = 0;
	private int skipNumber = 0;
	/**
	 * Holds one sort column, with a leading "-" for descending; each order method overwrites it.
	 * It is never null, so "order" is always sent, even as an empty string.
	 */
	private String orderByCol = "";
	/**
	 * Callbacks are kept in fields, and the response handlers read them when the reply arrives, so
	 * a reply goes to whichever callback was stored last on this query.
	 */
	private GetInBackgroundCallback<T> callback;
	private FindInBackgroundCallBack<T> findInBG_cb;
	
	/**
	 * Private so that instances come only from the getQuery factories; each query starts with an
	 * empty condition object.
	 */
	private LiveOpsQuery(Class<T> c, String className){
		this.c = c;
		this.className = className;
		this.whereObj = new JSONObject();
	}
	
	/**
	 * Gets LiveOpsQuery object.
	 * 
	 * @param <T> the generic type
	 * @param c custom class or entity class type
	 * @return {@link LiveOpsQuery}
	 */
	public static <T extends LiveOpsObject> LiveOpsQuery<T> getQuery(Class<T> c) {
		String className = "";
		// The simple name, without package, becomes the stored class name, so a class MyItem
		// queries the collection "MyItem".
		className = c.getSimpleName();
		return new LiveOpsQuery<T>(c,className);
	}
	
	/**
	 * Gets LiveOpsQuery object.
	 * 
	 * if the class doesn't have the entity class,
	 * 
	 * LiveOpsObject is set automatically.
	 * 
	 * @param className the custom class name
	 * @return {@link LiveOpsQuery}
	 */
	public static LiveOpsQuery<LiveOpsObject> getQuery(String className) {
		// Rows are returned as plain LiveOpsObject instances tagged with the given class name.
		return new LiveOpsQuery<LiveOpsObject>(LiveOpsObject.class,className);
	}
	
	/**
	 * Gets LiveOpsQuery for {@link LiveOpsUser} class
	 * 
	 * @return {@link LiveOpsQuery}
	 */
	public static LiveOpsQuery<LiveOpsUser> getQuery(){
		// Queries the user collection under the fixed name "_User" and builds LiveOpsUser
		// instances.
		return new LiveOpsQuery<LiveOpsUser>(LiveOpsUser.class,"_User");
	}
	
	/**
	 * Creates a new instance of the queried class.
	 * 
	 * @return a new instance of T
	 * @throws InstantiationException the instantiation exception
	 * @throws IllegalAccessException the illegal access exception
	 */
	@SuppressWarnings("unchecked")
	private T createInstance() throws InstantiationException, IllegalAccessException {
		T temp = null;
		
		// Any InstantiationException or IllegalAccessException here propagates into the response
		// handler's catch and is reported as a JSON convert error.
		temp = c.newInstance();
		
		return temp;
	}

	/**
	 * Orders the query result by column descending.
	 * 
	 * @param colname the column name
	 */
	public void orderDescending(String colname){
		// For example, orderDescending("score") stores "-score".
		this.orderByCol = "-" + colname;
	}
	
	/**
	 * Orders the query result by created time descending.
	 */
	public void orderDescendingByCreateTime(){
		this.orderByCol = "-createdAt";
	}
	
	/**
	 * Order descending by update time.
	 */
	public void orderDescendingByUpdateTime(){
		this.orderByCol = "-updatedAt";
	}
	
	/**
	 * Order ascending by create time.
	 */
	public void orderAscendingByCreateTime(){
		this.orderByCol = "createdAt";
	}
	
	/**
	 * Order ascending by update time.
	 */
	public void orderAscendingByUpdateTime(){
		this.orderByCol = "updatedAt";
	}
	
	/**
	 * Oreders the query result by column ascending.
	 * 
	 * @param colname the column name
	 */
	public void orderAscending(String colname){
		this.orderByCol = colname;
	}
	
	/**
	 * Sets the limit of the query's result.
	 * 
	 * @param numberOfResult the number of result
	 */
	public void setLimit(int numberOfResult){
		this.limitNumber = numberOfResult;
	}
	
	/**
	 * Sets the skip query's number.
	 * 
	 * @param numberOfSkip the number of skip
	 */
	public void setSkip(int numberOfSkip){
		this.skipNumber = numberOfSkip;
	}

	/**
	 * Sets the where.
	 *
	 * @param colname the column name
	 * @param object the object
	 */
	public void whereEqualTo(String colname, Object object){
		// The value goes in as given, so numbers and booleans keep their JSON type and are not
		// turned into strings.
		try {
			this.whereObj.put(colname, object);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the where.
	 *
	 * @param colname the column name
	 * @param string the string
	 */
	public void whereEqualTo(String colname, String string){
		try {
			this.whereObj.put(colname, string);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Sets the where.
	 *
	 * @param colname the column name
	 * @param object the object
	 */
	public void whereNotEqualTo(String colname, Object object){
		JSONObject temp = new JSONObject();
		try {
			// Wraps the value in an operator object, so whereNotEqualTo("level", 3) sets "level"
			// to {"$ne":3}.
			temp.put("$ne", object);
			this.whereObj.put(colname, temp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the where.
	 *
	 * @param colname the column name
	 * @param string the string
	 */
	public void whereNotEqualTo(String colname, String string){
		JSONObject temp = new JSONObject();
		try {
			temp.put("$ne", string);
			this.whereObj.put(colname, temp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches values that contain the filter text anywhere, sent as a "$regex" condition.
	 */
	public void whereContains(String colname, String filterString) {
		JSONObject temp = new JSONObject();
		try {
			// Pattern.quote wraps the text in \Q and \E, so regex characters in it match
			// literally; "a.b" becomes "^.*\Qa.b\E.*".
			String regex = "^.*"+Pattern.quote(filterString) + ".*";
			temp.put("$regex", regex);
			this.whereObj.put(colname, temp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both existence checks store an "$exists" flag under the column, replacing any earlier
	 * condition on it.
	 */
	public void whereExists(String columnName){
		JSONObject temp = new JSONObject();
		try {
			temp.put("$exists", true);
			this.whereObj.put(columnName, temp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void whereDoesNotExist(String columnName){
		JSONObject temp = new JSONObject();
		try {
			temp.put("$exists", false);
			this.whereObj.put(columnName, temp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sets the where.
	 * 
	 * @param colname the column name
	 * @param object the object
	 */
	public void whereGreaterThan(String colname, Object object){
		JSONObject temp = new JSONObject();
		try {
			temp.put("$gt", object);
			this.whereObj.put(colname, temp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the where.
	 * 
	 * @param colname the column name
	 * @param object the object
	 */
	public void whereGreaterThanOrEqualTo(String colname, Object object){
		JSONObject temp = new JSONObject();
		try {
			temp.put("$gte", object);
			this.whereObj.put(colname, temp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the where.
	 * 
	 * @param colname the column name
	 * @param object the object
	 */
	public void whereLessThan(String colname, Object object){
		JSONObject temp = new JSONObject();
		try {
			temp.put("$lt", object);
			this.whereObj.put(colname, temp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the where.
	 * 
	 * @param colname the column name
	 * @param object the object
	 */
	public void whereLessThanOrEqualTo(String colname, Object object){
		JSONObject temp = new JSONObject();
		try {
			temp.put("$lte", object);
			this.whereObj.put(colname, temp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Finds objects asynchronously in background.
	 * 
	 * @param context the context
	 * @param callback the callback
	 */
	public void findInBackground(final Context context, final FindInBackgroundCallBack<T> callback) {
		// The app key is read on every call, from the first of the two meta-data entries that is
		// present.
		String appkey = "";
		
		try {
			// A missing package, a missing meta-data bundle or neither key present all end in the
			// RuntimeException below, thrown to the caller instead of passed to the callback.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData == null){
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}
			else{
				if(ai.metaData.containsKey("adbrix_app_key"))
					appkey = String.valueOf(ai.metaData.get("adbrix_app_key"));
				else if(ai.metaData.containsKey("igaworks_app_key"))
					appkey = String.valueOf(ai.metaData.get("igaworks_app_key"));
				else{
					appkey = "";
					throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(
					new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}
		// Reached only when a key entry exists but its value converts to an empty string; then the
		// call just logs and returns without calling the callback.
		if(appkey.equals("")) {
			Log.e("LiveOps", "LiveOps Query >> findInBackground: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			return;
		}

		final JSONObject jsonObj = new JSONObject();
		// Stored before building the request, because the JSON error path below also reports
		// through this field.
		this.findInBG_cb = callback;

		try {
			// The request carries the app key, the class name as "id", the optional paging and
			// sort settings, and the accumulated conditions.
			jsonObj.put("appKey", appkey);
			jsonObj.put("id", this.className);
			if (this.limitNumber > 0) {
				jsonObj.put("limit", this.limitNumber);
			}
			if (this.skipNumber > 0) {
				jsonObj.put("skip", this.skipNumber);
			}
			if (this.orderByCol != null) {
				jsonObj.put("order", this.orderByCol);
			}
			jsonObj.put("where", this.whereObj);
		} catch (JSONException e) {
			e.printStackTrace();
			LiveOpsException exp = new LiveOpsException(
					"JSONObject exception !");
			findInBG_cb.done(null, exp);
			return;
		}

		final String json = jsonObj.toString();

		try {
			final BackendRequestManager bm = BackendRequestManager
					.getBackendRequestManager();
			// getCollectionRow receives the request as a JSON string; its result arrives later in
			// the callback below, and any exception thrown while sending is reported by the outer
			// catch.
			bm.getCollectionRow(context, json, new ILiveOpsHTTPSCallback() {

				@Override
				public void callback(String responseString, Exception e) {
					JSONObject root;
					try {
						if (e == null) {
							LiveOpsLogger
									.logging(
											context,
											"IGAWORKS_LiveOps >> LiveOpsQuery >> findInBackground",
											responseString, LiveOpsLogger.LOG_D);

							// A reply that is not valid JSON throws here and is reported as "JSON
							// convert error!".
							root = new JSONObject(responseString);

							if (root.has("code")) {
								int code = root.getInt("code");
								// A non-success code is turned into a readable message by
								// LiveOpsNetConfiguration.getServerErrorMsg and passed as the
								// error.
								if (code != LiveOpsNetConfiguration.SUCCESS) {

									String errMsg = LiveOpsNetConfiguration.getServerErrorMsg(code);

									LiveOpsException exp = new LiveOpsException(
											"Message from server: "
													+ errMsg);
									findInBG_cb.done(null, exp);
								} else {
									if (root.has("rows")) {

										List<T> returnList = new ArrayList<T>();
										JSONArray rows = new JSONArray();
										rows = root.getJSONArray("rows");
										// An empty result gives the callback an empty list, not
										// null.
										if (rows.length() == 0) {
											findInBG_cb.done(returnList, null);
											return;
										}
										else{
											// Each row gets a new instance tagged with this
											// query's class name and filled by setResponse,
											// keeping the server's row order in the list.
											for (int i = 0; i < rows.length(); i++) {
												
												T returnObj = null;
												returnObj = createInstance();
												
												JSONObject row = rows.getJSONObject(i);
												returnObj.setClassName(className);
												returnObj.setResponse(context, row);
												returnList.add(returnObj);
											}
											findInBG_cb.done(returnList, null);
										}
									}

								}
							}

						} else {

							LiveOpsException exp = new LiveOpsException(
									"Get nothing from server!");
							exp = (LiveOpsException) e;
							findInBG_cb.done(null, exp);
						}
					} catch (Exception ex) {
						// Catches parse errors, instantiation errors and exceptions from
						// setResponse, and reports them all with one generic message.
						LiveOpsException exp = new LiveOpsException(
								"JSON convert error!");
						findInBG_cb.done(null, exp);
					}
				}
			});
		} catch (Exception e) {
			// Covers exceptions thrown while getting the request manager or starting the request.
			e.printStackTrace();
			LiveOpsException exp = new LiveOpsException(
					"Something went wrong when connecting to server !");
			findInBG_cb.done(null, exp);
			return;
		}
	}
	
	/**
	 * Gets instance in background asynchronously.
	 * 
	 * @param objectID the object id
	 * @param context the context
	 * @param callback the callback
	 */
	public void getInBackground(String objectID, final Context context, GetInBackgroundCallback<T> callback){
		
		// The same manifest lookup as in findInBackground: missing meta-data throws a
		// RuntimeException, and an empty key value returns silently.
		String appkey = "";
		
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData == null){
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}
			else{
				if(ai.metaData.containsKey("adbrix_app_key"))
					appkey = String.valueOf(ai.metaData.get("adbrix_app_key"));
				else if(ai.metaData.containsKey("igaworks_app_key"))
					appkey = String.valueOf(ai.metaData.get("igaworks_app_key"));
				else{
					appkey = "";
					throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(
					new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}
		if(appkey.equals("")) {
			Log.e("LiveOps", "LiveOps Query >> getInBackground: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			return;
		}
		
		JSONObject jsonObj = new JSONObject();
		JSONObject objIDObj = new JSONObject();
		// Stored in the field that the response handler reads through LiveOpsQuery.this.
		this.callback = callback;
		
		// Only the empty string is rejected here, and this happens after the manifest check, so a
		// missing app key fails first.
		if("".equals(objectID)){
			LiveOpsException exp = new LiveOpsException("Empty Object ID!");
			this.callback.done(null, exp);
			return;
		}
		try {
			
			jsonObj.put("appKey", appkey);
			jsonObj.put("id", this.className);
			if (this.limitNumber > 0) {
				jsonObj.put("limit", this.limitNumber);
			}
			if (this.skipNumber > 0) {
				jsonObj.put("skip", this.skipNumber);
			}
			if (this.orderByCol != null) {
				jsonObj.put("order", this.orderByCol);
			}
			// The where clause holds only the object id, so conditions set with the where* methods
			// are not sent; limit, skip and order still are.
			objIDObj.put("objectId", objectID);
			jsonObj.put("where", objIDObj);
		} catch (JSONException e) {
			e.printStackTrace();
			LiveOpsException exp = new LiveOpsException("JSONObject exception in LiveOpsQuery !");
			this.callback.done(null, exp);
			return;
		}

		final String json = jsonObj.toString();

		try {
			final BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
			bm.getCollectionRow(context, json,
					new ILiveOpsHTTPSCallback() {

						@Override
						public void callback(String responseString, Exception e) {
							JSONObject root;
							T returnObj = null;
							try {

								// Logs the raw reply before checking for a transport error.
								LiveOpsLogger.logging(context, "IGAWORKS_LiveOps >> LiveOpsQuery >> getInBackground", responseString, LiveOpsLogger.LOG_D);
								
								if (e == null) {
									root = new JSONObject(responseString);
									
									if (root.has("code")) {
										int code = root.getInt("code");
										if (code != LiveOpsNetConfiguration.SUCCESS) {
											Log.e("LiveOps", "IGAWORKS_LiveOps >> LiveOpsQuery >> getInBackground: Result Code != 0");
											
											String errMsg = LiveOpsNetConfiguration.getServerErrorMsg(code);
											
											LiveOpsException exp = new LiveOpsException("Message from server: " + errMsg);
											
											LiveOpsQuery.this.callback.done(null, exp);
										} else {
											if (root.has("rows")) {
												
												JSONArray rows = new JSONArray();
												rows = root.getJSONArray("rows");
												if (rows.length() == 0) 
												{
													// No matching row gives a null result with a null
													// error, so callers must check both values.
													LiveOpsQuery.this.callback.done(null, null);
													return;
												}
												
												returnObj = createInstance();
												
												// Only the first row is used, even if the server
												// returns more than one.
												JSONObject row = rows.getJSONObject(0);
												returnObj.setClassName(className);
												returnObj.setResponse(context, row);
												LiveOpsQuery.this.callback.done(returnObj, null);
											}
										}
									}
								} else {
									Log.e("LiveOps", "IGAWORKS_LiveOps >> LiveOpsQuery >> getInBackground: Fail to convert receive response string to LiveOpsObject");
									LiveOpsException exp = new LiveOpsException("Get nothing from server!");
									exp = (LiveOpsException) e;
									LiveOpsQuery.this.callback.done(null, exp);
								}
							} 
							catch (Exception ex) {
								Log.e("LiveOps", "IGAWORKS_LiveOps >> LiveOpsQuery >> getInBackground: Fail to convert receive response string to LiveOpsObject");
								LiveOpsException exp = new LiveOpsException("JSON convert error!");
								LiveOpsQuery.this.callback.done(null, exp);
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			LiveOpsException exp = new LiveOpsException("Something went wrong when connecting to server !");
			exp = (LiveOpsException) e;
			this.callback.done(null, exp);
			return;
		}
	}
}
