/*
 * Carries one event from a service to its listener: a CallBackType tag naming the stage reached
 * (server setup, connection state, room entry or exit, logout) and a free-text message, both
 * replaceable later through setters.
 */
package com.raldenex.randomchatvideo.object;

public class ServiceCallBackData {
	public enum CallBackType {
		PRE_SETUP_SERVER,
		FINISHED_SETUP_SERVER,
		CONNECT_OFFLINE,
		CONNECT_ONLINE,
		USER_ENTERED_ROOM,
		USER_LEFT_ROOM,
		PRE_LOG_OUT,
		FINISHED_LOG_OUT
	}
	private CallBackType callBackType;
	private String message;

	public ServiceCallBackData(CallBackType callBackType, String message) {
		this.callBackType = callBackType;
		this.message = message;
	}

	public CallBackType getCallBackType() {
		return callBackType;
	}

	public void setCallBackType(CallBackType callBackType) {
		this.callBackType = callBackType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}


}
