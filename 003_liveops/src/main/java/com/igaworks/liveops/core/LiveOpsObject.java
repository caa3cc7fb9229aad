package com.igaworks.liveops.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.igaworks.liveops.net.BackendRequestManager;
import com.igaworks.liveops.net.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.liveops.utils.LiveOpsLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a collection name, an objectId and attribute JSON, and sends create, update or delete
 * requests for that row to the LiveOps backend; an empty objectId means the row has not been
 * created yet.
 */
public class LiveOpsObject {
	private String objectId = "";
	private String className = "";
	/**
	 * This request object is reused across calls, so keys from an earlier request stay in it
	 * unless overwritten.
	 */
	private JSONObject jsonObj_req = new JSONObject();
	private JSONObject jsonAttrs = new JSONObject();
	private SaveCallback saveCb;
	private DeleteCollectionRowCallback deleteCollectionRowCb;

	/**
	 * <h1> 생성자 </h1>
	 * 파라미터로 받은 collection 명을 설정하여 LiveOpsObject 객체를 생성합니다.
	 * @param collectionName 저장할 collection 명
	 */
	public LiveOpsObject(String collectionName) {
		this.className = collectionName;
	}

	/**
	 * <h1> 생성자 </h1>
	 * class 명을 설정하지 않고 LiveOpsObject 객체를 생성합니다. 이 때 Collection 명은 "" 로 설정됩니다.
	 */
	public LiveOpsObject() {
		this.className = "";
	}

	/**
	 * Object에 값을 설정합니다.
	 * @param key 설정하고자 하는 키값
	 * @param value 설정하고자 하는 데이터 값
	 */
	public void put(String key, Object value) {
		try {
			this.jsonAttrs.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("LiveOps", "IGAWORKS_LiveOps >> LiveOpsObject >> put" + "Invalid input value!");
		}
	}

	/**
	 * Object에 값을 설정합니다.
	 * @param key 설정하고자 하는 키값
	 * @param value 설정하고자 하는 데이터 값
	 */
	public void put(String key, int value) {
		try {
			this.jsonAttrs.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("LiveOps", "IGAWORKS_LiveOps >> LiveOpsObject >> put" + "Invalid input value!");
		}
	}

	/**
	 * Object에 값을 설정합니다.
	 * @param key 설정하고자 하는 키값
	 * @param value 설정하고자 하는 데이터 값
	 */
	public void put(String key, long value) {
		try {
			this.jsonAttrs.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("LiveOps", "IGAWORKS_LiveOps >> LiveOpsObject >> put" + "Invalid input value!");
		}
	}

	/**
	 * Object에 값을 설정합니다.
	 * @param key 설정하고자 하는 키값
	 * @param value 설정하고자 하는 데이터 값
	 */
	public void put(String key, double value) {
		try {
			this.jsonAttrs.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("LiveOps", "IGAWORKS_LiveOps >> LiveOpsObject >> put: Invalid input value!");
		}
	}

	/**
	 * Object에 값을 설정합니다.
	 * @param key 설정하고자 하는 키값
	 * @param value 설정하고자 하는 데이터 값
	 */
	public void put(String key, boolean value) {
		try {
			this.jsonAttrs.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("LiveOps", "IGAWORKS_LiveOps >> LiveOpsObject >> put" + "Invalid input value!");
		}
	}

	/**
	 * Object에 값을 설정합니다.
	 * @param key 설정하고자 하는 키값
	 * @param value 설정하고자 하는 데이터 값
	 */
	public void put(String key, String value) {
		try {
			this.jsonAttrs.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("LiveOps", "IGAWORKS_LiveOps >> LiveOpsObject >> put" + "Invalid input value!");
		}
	}

	/**
	 * key 값으로 설정된 String 값을 가져옵니다.
	 * @param key 어떤 키에 연관된 String값인지
	 * @return 키에 연관된 String
	 * @throws org.json.JSONException
	 */
	public String getString(String key) throws JSONException {
		return this.jsonAttrs.getString(key);
	}

	/**
	 * key 값으로 설정된 int 값을 가져옵니다.
	 * @param key 어떤 키에 연관된 int값인지
	 * @return 설정된 int 값
	 * @throws org.json.JSONException
	 */
	public int getInt(String key) throws JSONException {
		return this.jsonAttrs.getInt(key);
	}

	/**
	 * key 값으로 설정된 long 값을 가져옵니다.
	 * @param key 어떤 키에 연관된 long값인지
	 * @return 설정된 long 값
	 * @throws org.json.JSONException
	 */
	public long getLong(String key) throws JSONException {
		return this.jsonAttrs.getLong(key);
	}

	/**
	 * key 값으로 설정된 double 값을 가져옵니다.
	 * @param key 어떤 키에 연관된 double값인지
	 * @return 설정된 double 값
	 * @throws org.json.JSONException
	 */
	public double getDouble(String key) throws JSONException {
		return this.jsonAttrs.getDouble(key);
	}

	/**
	 * key 값으로 설정된 boolean 값을 가져옵니다.
	 * @param key 어떤 키에 연관된 boolean값인지
	 * @return 설정된 boolean 값
	 * @throws org.json.JSONException
	 */
	public boolean getBoolean(String key) throws JSONException {
		return this.jsonAttrs.getBoolean(key);
	}

	/**
	 * key에 대응하는 값을 가져옵니다. 키의 값은 OBJECT여야 합니다.
	 * @param key 어떤 키에 연관된 JSONObject을 가져오고 싶은지
	 * @return JSONObject
	 * @throws org.json.JSONException
	 */
	public JSONObject getJSONObject(String key) throws JSONException {
		return this.jsonAttrs.getJSONObject(key);
	}

	/**
	 * object의 내용물을 가져옵니다.
	 * @param key 어떤 키에 연관된 Object인지
	 * @return Object
	 * @throws org.json.JSONException
	 */
	public Object get(String key) throws JSONException {
		return this.jsonAttrs.get(key);
	}

	/**
	 * JSONObject에 어떤 키가 존재하는지 알려줍니다.
	 * @param key 찾고자 하는 키 값
	 * @return 존재하면 true
	 */
	public boolean has(String key) {
		return this.jsonAttrs.has(key);
	}

	/**
	 * json object의 속성값(value)이 null인지 아닌지를 알려줍니다.
	 * @param key 어떤 속성인지
	 * @return null일 경우 true, 아니면 false
	 */
	public boolean isNull(String key) {
		return this.jsonAttrs.isNull(key);
	}

	/**
	 * Object 의 objectId를 반환합니다. Object가 서버로 전송되기 전까지는 "" 를 반환
	 * @return objectId
	 */
	public String getObjectId() {
		return this.objectId;
	}

	/**
	 * Object의 objectId를 설정합니다. 
	 * @param objIdStr Object의 objectId
	 */
	public void setObjectId(String objIdStr) {
		this.objectId = objIdStr;
	}

	/**
	 * LiveOpsObject의 Collection 이름 설정
	 * @param className Collection 명
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * LiveOpsObject의 Collection 명 반환
	 * @return collection 명
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Replaces all attributes with the server response; if the response has no objectId the
	 * exception is logged and neither field changes.
	 */
	public void setResponse(Context context, JSONObject responseJson) {
		try {
			String responseObjectId = responseJson.getString("objectId");

			this.setObjectId(responseObjectId);
			// The response object itself is kept, so later put calls modify the caller's
			// JSONObject.
			this.jsonAttrs = responseJson;
		} catch (Exception e) {
			Log.e("LiveOpsObject", "! Exception Raised: " + e.getMessage());
		}
	}

	public JSONObject getResponse() {
		return this.jsonAttrs;
	}

	/**
	 * Delete the LiveOpsObject from the LiveOps server
	 * It will delete the row(ObjectId is same) in the specific collection in LiveOps backend server
	 * 서버에 저장된 해당 Object 를 삭제합니다.
	 * @param ctx Context
	 * @param callback 삭제 결과를 받을 콜백
	 */
	public void delete(Context ctx, DeleteCollectionRowCallback callback) {
		String appKey = "";
		JSONArray request = new JSONArray();

		try {
			ApplicationInfo ai;
			ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;

			if (aBundle == null) {
				throw new Exception("LiveOps SDK can not find meta-data tags required. " + "Please check that meta-data tag is in the application tag.");
			}

			if (aBundle.containsKey("adbrix_app_key")) {
				appKey = String.valueOf(aBundle.get("adbrix_app_key"));
			} else if (aBundle.containsKey("igaworks_app_key")) {
				appKey = String.valueOf(aBundle.get("igaworks_app_key"));
			} else {
				appKey = "";
				throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add " + "'igaworks_app_key'. ");
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A missing meta-data bundle or app key surfaces as a RuntimeException to the caller
			// rather than through the callback.
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data " + "tags in application tag"));		
		}

		// Returning here means the callback is never invoked.
		if (appKey.equals("")) {
			Log.e("LiveOps", "LiveOps Object >> delete: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a " + "menifest file and add 'igaworks_app_key'. ");
			return;
		}

		// Only null is rejected here; an empty objectId is still sent in the delete request.
		if (this.objectId == null) {
			LiveOpsException nullIdException = new LiveOpsException("Object ID is null");
			callback.done(nullIdException);
			return;
		}

		try {
			// The callback is stored on the instance, so a second delete before the first response
			// redirects the earlier result to the newer callback.
			this.deleteCollectionRowCb = callback;
			String json = "";		
			JSONObject childJSON = new JSONObject();
			childJSON.put("method", "DELETE");
			childJSON.put("objectId", this.objectId);
			childJSON.put("id", this.className);

			request.put(childJSON);
			this.jsonObj_req.put("appKey", appKey);
			this.jsonObj_req.put("requests", request);
			json = jsonObj_req.toString();

			LiveOpsLogger.logging(ctx, "IGAWORKS_LiveOps >> LiveOpsObject >> Request", json, Log.DEBUG);

			BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
			bm.delCollectionRow(ctx, json, new ILiveOpsHTTPSCallback() {
				@Override
				public void callback(String responseString, Exception excpt) {
					try {
						if (excpt == null) {
							//retrieve JSONObject from response string
							JSONObject response = new JSONObject(responseString);

							// A response without a code field never calls the callback.
							if (response.has("code")) {
								int codeResult = response.getInt("code");

								// Code 0 means success; any other code is turned into a message by
								// LiveOpsNetConfiguration.
								if (codeResult == LiveOpsNetConfiguration.SUCCESS) {
									LiveOpsObject.this.deleteCollectionRowCb.done(null);
								} else {
									LiveOpsException resException = new LiveOpsException("Message from server: "
											+ LiveOpsNetConfiguration.getServerErrorMsg(codeResult));
									LiveOpsObject.this.deleteCollectionRowCb.done(resException);
								}
							}
						} else {
							LiveOpsException timeoutException = new LiveOpsException("Get nothing from server!!!"); 
							// The transport exception is cast to LiveOpsException, so any other
							// exception type throws ClassCastException out of this callback.
							timeoutException =(LiveOpsException)excpt;
							LiveOpsObject.this.deleteCollectionRowCb.done(timeoutException);
						}

					} catch (JSONException e) {
						e.printStackTrace();

						LiveOpsException resException = new LiveOpsException("DeleteRow Response ERROR: CONVERT_to_LiveOpsObject_FAILURE"); 
						LiveOpsObject.this.deleteCollectionRowCb.done(resException);
					}
				}
			});
		} catch (JSONException e) {
			LiveOpsException resException = new LiveOpsException("DeleteRow REQ: JSON Error");
			e.printStackTrace();
			deleteCollectionRowCb.done(resException);
		} catch (Exception e) {
			e.printStackTrace();
			LiveOpsException resException = new LiveOpsException("DeleteRow Request failed!!!");
			resException = (LiveOpsException)e;
			deleteCollectionRowCb.done(resException);
		}
	}

	/**
	 * Sends the current attributes for an existing objectId; the saveCb set by save receives the
	 * result.
	 */
	private void update(Context ctx) {
		final Context context = ctx;
		String appKey = "";

		try {
			ApplicationInfo ai;
			ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;

			if (aBundle == null) {
				throw new Exception("LiveOps SDK can not find meta-data tags required. " + "Please check that meta-data tag is in the application tag.");
			}

			if (aBundle.containsKey("adbrix_app_key")) {
				appKey = String.valueOf(aBundle.get("adbrix_app_key"));
			} else if (aBundle.containsKey("igaworks_app_key")) {
				appKey = String.valueOf(aBundle.get("igaworks_app_key"));
			} else {
				appKey = "";
				throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add" + " 'igaworks_app_key'. ");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data " + "tags in application tag"));		
		}

		if (appKey.equals("")) {
			Log.e("LiveOps", "LiveOps Object >> update: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a " + "menifest file and add 'igaworks_app_key'. ");
			return;
		}

		if (this.objectId == null || this.objectId.equals("")) {
			LiveOpsException nullIdException = new LiveOpsException("updateRow REQ ERROR: Object ID is null"); 
			this.saveCb.done(nullIdException);
			return;
		}

		try {
			String json = "";	
			this.jsonObj_req.put("appKey", appKey);
			// Update puts id, objectId and attrs at the top level, unlike delete, which wraps its
			// fields in a requests array.
			this.jsonObj_req.put("id", this.className);
			this.jsonObj_req.put("objectId", this.objectId);
			this.jsonObj_req.put("attrs", this.jsonAttrs);
			json = jsonObj_req.toString(); 

			LiveOpsLogger.logging(context, "IGAWORKS_LiveOps >> LiveOpsObject >> Request", json, Log.DEBUG);

			BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
			bm.updateCollectionRow(context, json, new ILiveOpsHTTPSCallback() {
				@Override
				public void callback(String responseString, Exception excpt) {
					try {
						if (excpt == null) {
							JSONObject response = new JSONObject(responseString);

							// As in delete, a response lacking code leaves saveCb uncalled.
							if (response.has("code")) {
								int codeResult = response.getInt("code");

								if (codeResult == LiveOpsNetConfiguration.SUCCESS) {
									LiveOpsObject.this.saveCb.done(null); //SUCCESS
								} else {
									LiveOpsException resException = new LiveOpsException("Message from server: " 
											+ LiveOpsNetConfiguration.getServerErrorMsg(codeResult)); 
									LiveOpsObject.this.saveCb.done(resException);
								}
							}
						} else {
							LiveOpsException timeoutException = new LiveOpsException("Get nothing from server!!!");
							timeoutException =(LiveOpsException)excpt;
							LiveOpsObject.this.saveCb.done(timeoutException);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						LiveOpsException resException = new LiveOpsException("updateRow ERROR: CONVERT2LiveOpsObject_FAILURE");
						LiveOpsObject.this.saveCb.done(resException);
					}
				}
			});	
		} catch (JSONException e) {
			e.printStackTrace();
			LiveOpsException resException = new LiveOpsException("UpdateRow: JSON Error"); 
			saveCb.done(resException);
		} catch (Exception e) {
			e.printStackTrace();
			LiveOpsException resException = new LiveOpsException("UpdateRow Request failed!!!");
			resException = (LiveOpsException)e;
			saveCb.done(resException);
		}
	}

	
	/**
	 * 서버에 오브젝트를 저장하거나 업데이트합니다. Object가 기존에 서버에 존재하던 Object일 경우 update, 아닐경우 create를 합니다.
	 * create 성공 시 서버에서 새로 부여된 objectId가 이 Object에 설정됩니다.
	 * @param ctx Context
	 * @param callback 콜백으로 오브젝트를 정상적으로 저장하거나 업데이트 했다면 error는 null값이, 아닐경우 error에 Exception이 들어있습니다.
	 */
	public void save(Context ctx, SaveCallback callback) {
		try {
			// create and update report through this field, so it must be set before either runs.
			this.saveCb = callback;

			if (this.objectId == null || this.objectId.equals("")) {
				create(ctx);
			} else {
				update(ctx);
			}

		} catch (Exception e) {
			e.printStackTrace();
			LiveOpsException saveException = new LiveOpsException("Save ERROR");
			saveCb.done(saveException);
		}
	}

	/**
	 * Sends a new row for className; on success the objectId from createdRow is stored.
	 */
	private void create(Context ctx) {
		final Context context = ctx;
		String appKey = "";

		try {
			ApplicationInfo ai;
			ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;

			if (aBundle == null) {
				throw new Exception("LiveOps SDK can not find meta-data tags required. " + "Please check that meta-data tag is in the application tag.");
			}
			if (aBundle.containsKey("adbrix_app_key")) {
				appKey = String.valueOf(aBundle.get("adbrix_app_key"));
			} else if (aBundle.containsKey("igaworks_app_key")) {
				appKey = String.valueOf(aBundle.get("igaworks_app_key"));
			} else {
				appKey = "";
				throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add" + " 'igaworks_app_key'. ");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data " + "tags in application tag"));		
		}

		if (appKey.equals("")) {
			Log.e("LiveOps", "LiveOps Object >> create: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a " + "menifest file and add 'igaworks_app_key'. ");
			return;
		}

		try {
			String json = "";
			if ("".equals(this.className)) {
				this.setObjectId(""); 
				LiveOpsException noClassNameException = new LiveOpsException("Save ERROR: ClassName is null");
				this.saveCb.done(noClassNameException);
				return;
			}

			try {
				this.jsonObj_req.put("appKey", appKey);
				this.jsonObj_req.put("id", this.className);
				this.jsonObj_req.put("attrs", this.jsonAttrs);
			} catch (JSONException e1) {
				e1.printStackTrace();
				LiveOpsException jsonException = new LiveOpsException("Save ERROR: JSON Error");
				saveCb.done(jsonException);
				return;
			}

			json = jsonObj_req.toString();

			LiveOpsLogger.logging(ctx, "IGAWORKS_LiveOps >> LiveOpsObject >> Request", json, Log.DEBUG);

			BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
			bm.createRowCollection(ctx, json, new ILiveOpsHTTPSCallback() {
				@Override
				public void callback(String responseString, Exception excpt) {
					LiveOpsLogger.logging(context, "IGAWORKS_LiveOps >> LiveOpsObject >> Response", responseString, Log.DEBUG);

					try {
						// take the new objectId from the created row
						String objectID_ = "";
						if(excpt==null){
							JSONObject response = new JSONObject(responseString);
							JSONObject createdRow = new JSONObject();
							// A missing createdRow or objectId is reported as a JSON error, so no
							// row is taken as created without its objectId.
							if (response.has("createdRow")) {
								createdRow = response.getJSONObject("createdRow");
							}

							if (createdRow.has("objectId")) {
								objectID_ = createdRow.getString("objectId");
							} else {
								throw new JSONException("No objectId in the create response");
							}
							
							LiveOpsObject.this.setObjectId(objectID_);
							LiveOpsObject.this.saveCb.done(null);
						}else{
							// The objectId is reset so a retry goes through create again.
							LiveOpsObject.this.setObjectId(""); 
							LiveOpsException timeoutException = new LiveOpsException("Get nothing from server!!!");
							timeoutException = (LiveOpsException)excpt;
							LiveOpsObject.this.saveCb.done(timeoutException);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						LiveOpsException jsonException = new LiveOpsException("Save ERROR: JSON Error");
						LiveOpsObject.this.saveCb.done(jsonException);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			this.setObjectId("");
			LiveOpsException saveException = new LiveOpsException("Save ERROR");
			saveException = (LiveOpsException)e;
			saveCb.done(saveException);
		}
	}
}
