/*
 * ORMLite city row, keyed by a supplied cityId and linked to its province through proId.
 */
package com.dorriro.travelsns.db;

import com.j256.ormlite.field.DatabaseField;

public class City {
	@DatabaseField(id=true)
	public int cityId;
	@DatabaseField
	public String name;
	@DatabaseField
	public int sort;
	@DatabaseField
	public int proId;
}
