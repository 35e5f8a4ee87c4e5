/*
 * Plain holder for a username and password, both public and set by the constructor.
 */
package com.dalbedor.frontline.entities;

public class AddSubuserAuthObject {
	public String username;
	public String password;

	public AddSubuserAuthObject(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
