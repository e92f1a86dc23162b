/*
 * ORMLite entry for one conversation-list row: the database generates id on insert, and indate
 * defaults to the moment the object is built.
 */
package com.dorriro.travelsns.db;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class ConversationItem {

	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	public String title;
	@DatabaseField
	public String icon;
	@DatabaseField
	public String text;
	@DatabaseField
	public int refId;
	@DatabaseField
	public Date indate = new Date();
	@DatabaseField
	public boolean isRead;
	@DatabaseField
	public String type;

	@DatabaseField
	public int unreadNum;

}
