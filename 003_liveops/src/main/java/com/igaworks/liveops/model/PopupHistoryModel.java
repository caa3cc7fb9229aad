/*
 * Mutable holder for one popup's display history, kept per space key and campaign id under an
 * integer database key. Int options, counts and the notice fields are read and written only
 * through plain getters and setters, with no checks or derived values. The last shown time and the
 * notice history are kept as strings. The previous session index and start time start at -1 until
 * a setter is called.
 */
package com.igaworks.liveops.model;

public class PopupHistoryModel {

	// Db Key
	private int key ;

    // Notice_info
    private String space_key ;
    private String campaign_id ;

    // show today option
    private int isShowTodayOption = 0 ;
    /**
     * Like isShowTodayOption, these int options start at 0 until set.
     */
    private int isDoConversionTrue = 0 ;
    private int isFirstTimeImpression = 0 ;

    /**
     * No initializer, so a new model reports a count of 0.
     */
    private int notice_count;
    private String last_time_shown;
    private String notice_history;
	/**
	 * The session count starts at 0, separate from notice_count.
	 */
	private int notice_session_count = 0 ;
    private int previous_sessionIndex = -1 ;
    /**
     * A long, so it can hold a millisecond-scale timestamp; -1 until set.
     */
    private long previous_start_session_time = -1 ;

    public int getIsFirstTimeImpression() {
        return isFirstTimeImpression;
    }

    public void setIsFirstTimeImpression(int isFirstTimeImpression) {
        this.isFirstTimeImpression = isFirstTimeImpression;
    }
    /**
     * After construction, key and the counts are 0, the int options are 0, the three strings are
     * null, and both previous-session fields are -1.
     */
    public PopupHistoryModel(){

    }

    public int getIsShowTodayOption() {
        return isShowTodayOption;
    }

    public void setIsShowTodayOption(int isShowTodayOption) {
        this.isShowTodayOption = isShowTodayOption;
    }

    public int getIsDoConversionTrue() {
        return isDoConversionTrue;
    }

    public void setIsDoConversionTrue(int isDoConversionTrue) {
        this.isDoConversionTrue = isDoConversionTrue;
    }

    public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}


    public String getSpace_key() {
        return space_key;
    }

    public void setSpace_key(String space_key) {
        this.space_key = space_key;
    }

    public String getCampaign_id() {
        return campaign_id;
    }

    public void setCampaign_id(String campaign_id) {
        this.campaign_id = campaign_id;
    }

    public int getNotice_count() {
		return notice_count;
	}

	public void setNotice_count(int notice_count) {
		this.notice_count = notice_count;
	}

	public String getLast_time_shown() {
		return last_time_shown;
	}

	public void setLast_time_shown(String last_time_shown) {
		this.last_time_shown = last_time_shown;
	}

	/**
	 * These accessors use a get_/set_ form unlike the rest, so callers must use the names as
	 * written.
	 */
	public String get_notice_history() {
		return notice_history;
	}

	public void set_notice_history(String today_notice_history) {
		this.notice_history = today_notice_history;
	}

	public int get_notice_session_count() {
		return notice_session_count;
	}

	public void set_notice_session_count(int notice_session) {
		this.notice_session_count = notice_session;
	}

    public int getPrevious_sessionIndex() {
        return previous_sessionIndex;
    }

    public void setPrevious_sessionIndex(int previous_sessionIndex) {
        this.previous_sessionIndex = previous_sessionIndex;
    }

    public long getPrevious_start_session_time() {
        return previous_start_session_time;
    }

    public void setPrevious_start_session_time(long previous_start_session_time) {
        this.previous_start_session_time = previous_start_session_time;
    }

}
