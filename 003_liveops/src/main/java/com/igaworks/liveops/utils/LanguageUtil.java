/*
 * Builds a singleton map of three popup labels (stop-showing-today, close, landing) in the
 * device's default language, and looks them up by the public key constants. Korean, Japanese and
 * Chinese get their own texts, and any other language gets English. The map is filled once when
 * the instance is first created.
 */
package com.igaworks.liveops.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageUtil {

	private static LanguageUtil instance;
	private Map<String,String> lang = new HashMap<String, String>();

	public final static String STOP_SHOW_AGAIN_TODAY="not_show_today_anymore";
	public final static String CLOSE_BTN_TEXT = "close_btn_text";
	public final static String LANDING_BTN= "Land_btn_text";

	private LanguageUtil(Context context){
		setMessageByLocale();
	}

	/**
	 * Lazy creation, so the locale is read on the first call; later locale changes show only if
	 * setMessageByLocale is called again.
	 */
	public static LanguageUtil getInstance(Context context){
		if(instance == null){
			instance = new LanguageUtil(context);
		}

		return instance;
	}

	public void setMessageByLocale(){

		Locale defaultLocale = Locale.getDefault();

		String locale = defaultLocale.getLanguage();

		// Matches the ISO language code; for example "ko" takes this branch, while "en" falls
		// through to English.
		if(locale.contains("ko")) {
			lang.put(STOP_SHOW_AGAIN_TODAY, "오늘 하루 그만보기");
			lang.put(CLOSE_BTN_TEXT,"닫기");
			lang.put(LANDING_BTN,"바로가기");
		} else if (locale.contains("ja")){
			lang.put(STOP_SHOW_AGAIN_TODAY, "今日は表示しない");
			lang.put(CLOSE_BTN_TEXT,"閉じる");
			lang.put(LANDING_BTN,"Go");
		} else if (locale.contains("zh")){
			lang.put(STOP_SHOW_AGAIN_TODAY, "今日内不再显示");
			lang.put(CLOSE_BTN_TEXT,"关闭");
			lang.put(LANDING_BTN,"Go");
		} else{
			lang.put(STOP_SHOW_AGAIN_TODAY, "Don't show me today");
			lang.put(CLOSE_BTN_TEXT,"Close");
			lang.put(LANDING_BTN,"Go");
		}
	}

	/**
	 * An unknown key yields "" rather than null, so callers get a usable string.
	 */
	public String getMessageByLocale(String text){
		if(this.lang.containsKey(text)){
			return this.lang.get(text);
		} else{
			return "";
		}
	}

}
