/*
 * ORMLite user-profile row keyed by a supplied userId; birthdate is a nullable Long, while gender
 * is a primitive int that defaults to 0.
 */
package com.dorriro.travelsns.db;

import com.j256.ormlite.field.DatabaseField;

public class UserInfo {
	@DatabaseField(id = true)
	public int userId;
	@DatabaseField
	public String nickname;
	@DatabaseField
	public Long birthdate;
	@DatabaseField
	public String city;
	@DatabaseField
	public String sign;
	@DatabaseField
	public String avatar;
	@DatabaseField
	public String mobile;
	@DatabaseField
	public int gender;
	@DatabaseField
	public String identity;
	@DatabaseField
	public String identity_upload;
	@DatabaseField
	public String token;
}
