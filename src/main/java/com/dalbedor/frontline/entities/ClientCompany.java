package com.dalbedor.frontline.entities;

/**
 * Selectable client company entry: a fixed id and name plus a checked flag that starts false and
 * changes only through setChecked.
 */
public class ClientCompany {
	private String id;
	private String client_name;
	private boolean isChecked;

	public ClientCompany(String id, String company_name) {
		this.id = id;
		this.client_name = company_name;
		isChecked = false;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return client_name;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
}
