/*
 * Links one user's ids: the app's own userId, the numeric qbUserId, a qbServerId and an objectId.
 * There is no constructor, so every field starts null until a setter or the JSON reader fills it;
 * instances and collections convert to and from JSON with flexjson.
 */
package com.raldenex.randomchatvideo.object;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collection;

public class XUser {
	private String userId;
	/**
	 * Boxed so it can stay null; TargetChat's XUser constructor unboxes it.
	 */
	private Integer qbUserId;
	private String qbServerId;
	private String objectId;


	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Integer getQbUserId() {
		return qbUserId;
	}

	public void setQbUserId(Integer qbUserId) {
		this.qbUserId = qbUserId;
	}

	public String getQbServerId() {
		return qbServerId;
	}

	public void setQbServerId(String qbServerId) {
		this.qbServerId = qbServerId;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	//=== serialize / deserialize json
	public String toJson() {
		return new JSONSerializer().exclude("*.class").deepSerialize(this);
	}

	public static XUser fromJsonToUser(String json) {
		return new JSONDeserializer<XUser>().use(null, XUser.class).deserialize(json);
	}

	public static String toJsonArray(Collection<XUser> users) {
		return new JSONSerializer().exclude("*.class").deepSerialize(users);
	}

	public static Collection<XUser> fromJsonArrayToUsers(String json) {
		// Root typed as ArrayList and each "values" element as XUser, matching the array written
		// by toJsonArray.
		return new JSONDeserializer<ArrayList<XUser>>().use(null, ArrayList.class).use("values", XUser.class).deserialize(json);
	}
}
