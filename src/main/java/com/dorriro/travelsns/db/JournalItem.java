/*
 * Stores a journal post under its server-supplied journalId and builds it from a JSON object
 * through fromJSON. favList, replyList and pics are kept as the raw strings received.
 */
package com.dorriro.travelsns.db;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

public class JournalItem {

	/**
	 * journalId, nickname, avatar, indate, text and userId are required; city, location, favList,
	 * replyList and pics stay null when absent. On a JSONException it prints and returns the
	 * partly filled item. For example, if "text" is missing, text, the optional fields and userId
	 * stay null.
	 */
	public static JournalItem fromJSON(JSONObject json) {
		JournalItem item = new JournalItem();
		try {
			item.journalId = json.getInt("journalId");
			item.nickname = json.getString("nickname");
			item.avatar = json.getString("avatar");
			if (json.has("city")) {
				item.city = json.getString("city");
			}
			if (json.has("location")) {
				item.location = json.getString("location");
			}
			item.indate = json.getLong("indate");
			item.text = json.getString("text");
			if (json.has("favList")) {
				item.favList = json.getString("favList");
			}
			if (json.has("replyList")) {
				item.replyList = json.getString("replyList");
			}
			if (json.has("pics")) {
				item.pics = json.getString("pics");
			}
			item.userId = json.getInt("userId");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	@DatabaseField(id = true)
	public int journalId;
	@DatabaseField
	public String nickname;
	@DatabaseField
	public String avatar;
	@DatabaseField
	public String location;
	@DatabaseField
	public String city;
	@DatabaseField
	public Long indate;
	@DatabaseField
	public String text;
	@DatabaseField
	public String favList;
	@DatabaseField
	public String replyList;
	@DatabaseField
	public String pics;
	@DatabaseField
	public Integer userId;

}
