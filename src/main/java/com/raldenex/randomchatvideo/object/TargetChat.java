/*
 * Identifies a chat partner by two string ids, the numeric user id and the other user id, taken
 * either directly or from an XUser, a MessageContent or a DetailedMessage. Instances and lists of
 * them convert to and from JSON with flexjson.
 */
package com.raldenex.randomchatvideo.object;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collection;

public class TargetChat {
	private String targetUserID;
	private String targetPUserID;

	public TargetChat() {

	}

	public TargetChat(String userId, String pUserId) {
		this.targetUserID = userId;
		this.targetPUserID = pUserId;
	}

	public TargetChat(XUser user) {
		// getQbUserId returns a boxed Integer, so a user whose qbUserId was never set makes this
		// unboxing throw a NullPointerException.
		this.targetUserID = Integer.toString(user.getQbUserId());
		this.targetPUserID = user.getUserId();
	}

	public TargetChat(MessageContent messageContent) {
		this.targetUserID = String.valueOf(messageContent.getFromUserID());
		this.targetPUserID = messageContent.getFromPUserID();
	}

	public TargetChat(DetailedMessage detailedMessage) {
		// Reuses the MessageContent constructor, so the partner is the message's sender.
		this(detailedMessage.getMessageContent());
	}

	public String getTargetUserID() {
		return targetUserID;
	}

	public void setTargetUserID(String targetUserID) {
		this.targetUserID = targetUserID;
	}

	public String getTargetPUserID() {
		return targetPUserID;
	}

	public void setTargetPUserID(String targetPUserID) {
		this.targetPUserID = targetPUserID;
	}


	//=== serialize json
	public String toJson() {
		// Excluding "*.class" keeps flexjson's class-name property out of the output, which is why
		// the readers below must name the target type themselves.
		return new JSONSerializer().exclude("*.class").deepSerialize(this);
	}

	public static TargetChat fromJsonToTargetChat(String json) {
		// Binding the root path (null) to TargetChat lets JSON without class hints, such as toJson
		// output, be read back.
		return new JSONDeserializer<TargetChat>().use(null, TargetChat.class).deserialize(json);
	}

	public static String toJsonArray(Collection<TargetChat> targetChat) {
		return new JSONSerializer().exclude("*.class").deepSerialize(targetChat);
	}

	public static Collection<TargetChat> fromJsonArrayToTargetChats(String json) {
		// The "values" path types each list element as TargetChat; without it the elements would
		// come back as plain maps.
		return new JSONDeserializer<ArrayList<TargetChat>>().use(null, ArrayList.class).use("values", TargetChat.class)
				.deserialize(json);
	}
}
