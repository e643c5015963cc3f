/*
 * Plain holder for one contact: id, name, phone, email, update time and flags, each with a setter
 * and most with a getter.
 */
package com.pelverel.nvideo.database;

/**
 * 数据模型类：联系人实体类
 */
public class ContactEntry {
	/**
	 * The fields use boxed types, so an unset field is null. Unboxing the result of getFlags or
	 * getUpdatedAt into a primitive before it is set throws NullPointerException.
	 */
	private Integer contactId;
	private String name;
	private String phone;
	private String email;
	private Long updatedAt;
	private Integer flags;
	
	public Integer getFlags() {
		return flags;
	}
	
	public void setFlags(Integer flags) {
		this.flags = flags;
	}
	
	public void setUpdatedAt(Long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setContactId(Integer contactId) {
		this.contactId = contactId;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public Long getUpdatedAt() {
		return updatedAt;
	}
}
