package com.igaworks.liveops.model;

/**
 * One stored push message, as shown in the stacked (inbox-style) notification.
 */
public class PushMsgModel {

	private int ck;
	private String title;
	private String msg;
	private long receive_time;

	/**
	 * There are no setters, so a message never changes after it is built.
	 */
	public PushMsgModel(int ck, String title, String msg, long receive_time) {
		this.ck = ck;
		this.title = title;
		this.msg = msg;
		this.receive_time = receive_time;
	}

	public String getTitle() {
		return title;
	}

	public String getMsg() {
		return msg;
	}

	public long getReceive_time() {
		return receive_time;
	}
}
