/*
 * ORMLite province row keyed by a supplied proId; City rows refer to it through proId.
 */
package com.dorriro.travelsns.db;

import com.j256.ormlite.field.DatabaseField;

public class Province {
	@DatabaseField(id=true)
	public int proId;
	@DatabaseField
	public String name;
	@DatabaseField
	public int sort;
	@DatabaseField
	public String remark;
}
