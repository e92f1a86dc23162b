/*
 * Chat message row whose toConversation maps it onto a "chat" conversation-list entry.
 */
package com.dorriro.travelsns.db;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class Message {

	/**
	 * Copies avatar to icon, nickname to title, friendId to refId, and copies text and indate. id
	 * and unreadNum keep their defaults. A msgId of 0 only prints a stack trace, and the item is
	 * still returned.
	 */
	public static ConversationItem toConversation(Message msg) {

		ConversationItem item = new ConversationItem();

		item.icon = msg.avatar;

		item.type = "chat";
		item.title = msg.nickname;
		item.text = msg.text;
		item.indate = msg.indate;
		item.refId = msg.friendId;
		if (msg.msgId == 0)
			try {
				throw new Exception("message id should not be 0");
			} catch (Exception e) {
				e.printStackTrace();
			}
		return item;
	}

	/**
	 * Stays 0 until create inserts the row and assigns the key.
	 */
	@DatabaseField(generatedId = true)
	public int msgId;
	@DatabaseField
	public int friendId;
	@DatabaseField
	public String nickname;
	@DatabaseField
	public String avatar;
	@DatabaseField
	public String text;
	@DatabaseField
	public String url;
	@DatabaseField
	public String extraVal;
	@DatabaseField
	public int status;
	@DatabaseField
	public int type;
	@DatabaseField
	public Date indate;
	
	@DatabaseField
	public boolean isMyMsg;
}
