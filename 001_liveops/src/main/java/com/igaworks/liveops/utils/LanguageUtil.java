/*
 * Supplies button and label text for three fixed keys in Korean or English, chosen from the
 * device's default locale. One shared instance fills its map when first created, and
 * getMessageByLocale then looks text up by key. Calling setMessageByLocale again re-reads the
 * locale and overwrites the same three entries.
 */
package com.igaworks.liveops.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageUtil {

    public static final String STOP_SHOW_AGAIN_TODAY = "not_show_today_anymore";
    public static final String CLOSE_BTN_TEXT = "close_btn_text";
    public static final String LANDING_BTN = "Land_btn_text";

    private static LanguageUtil instance;
    /**
     * Filled only by setMessageByLocale; its keys are the three constants above.
     */
    private Map<String, String> lang = new HashMap<String, String>();

    private LanguageUtil(Context context) {
        setMessageByLocale();
    }

    public static LanguageUtil getInstance(Context context) {
        // Only the first call builds the instance; later calls return it and ignore their context
        // argument.
        if (instance == null) {
            instance = new LanguageUtil(context);
        }
        return instance;
    }

    public void setMessageByLocale() {

        Locale locale = Locale.getDefault();
        String curLanguage = locale.getLanguage();

        // Matching uses contains on the language code, so any code containing "ko" takes this
        // branch; every other language gets the English strings.
        if (curLanguage.contains("ko")) {

            lang.put(STOP_SHOW_AGAIN_TODAY, "오늘 하루 그만보기");
            lang.put(CLOSE_BTN_TEXT, "닫기");
            lang.put(LANDING_BTN, "바로가기");

        } else {

            lang.put(STOP_SHOW_AGAIN_TODAY, "Don't show me today");
            lang.put(CLOSE_BTN_TEXT, "Close");
            lang.put(LANDING_BTN, "Go");
        }
    }


    public String getMessageByLocale(String key) {
        if (lang.containsKey(key)) {
            return lang.get(key);
        } else {
            // A key outside the three constants yields an empty string rather than null.
            return "";
        }
    }

}
