/*
 * Holds a user's self-description for matching: a gender, a status line and a set of tags,
 * starting as FEMALE, "hi" and an empty set. Objects and lists convert to and from JSON with
 * flexjson, with class names left out of the output so the readers bind root and element types
 * explicitly.
 */
package com.raldenex.randomchatvideo.object;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class UserInfo {
	public enum GenderType {
		FEMALE, MALE, ANY
	}

	/**
	 * Static and publicly reassignable, so setGenderText changes the labels for every caller;
	 * nothing here ties its three entries to the three GenderType constants.
	 */
	public static String[] genderText = {"female", "male", "other"};
	private GenderType gender = GenderType.FEMALE;
	private String status = "hi";
	private Set<String> tags = new HashSet<String>();

	public UserInfo() {
	}

	public UserInfo(GenderType gender, String status) {
		this.gender = gender;
		this.status = status;
	}

	public Set<String> getTags() {
		// Returns the live set, so callers can add or remove tags in place.
		return tags;
	}

	public void setTags(Set<String> tags) {
		// Stores the given reference as is; a null set is kept and then serialized as null.
		this.tags = tags;
	}

	public static String[] getGenderText() {
		return genderText;
	}

	public static void setGenderText(String[] genderText) {
		UserInfo.genderText = genderText;
	}

	public GenderType getGender() {
		return gender;
	}

	public void setGender(GenderType gender) {
		this.gender = gender;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}



	//	===serialize / deserialize json
	public String toJson() {
		return new JSONSerializer().exclude("*.class").deepSerialize(this);
	}

	public static UserInfo fromJsonToUserInfo(String json) {
		return new JSONDeserializer<UserInfo>().use(null, UserInfo.class).deserialize(json);
	}

	public static String toJsonArray(Collection<UserInfo> userInfo) {
		return new JSONSerializer().exclude("*.class").deepSerialize(userInfo);
	}

	public static Collection<UserInfo> fromJsonArrayToUserInfos(String json) {
		return new JSONDeserializer<ArrayList<UserInfo>>().use(null, ArrayList.class).use("values", UserInfo.class)
				.deserialize(json);
	}

}
