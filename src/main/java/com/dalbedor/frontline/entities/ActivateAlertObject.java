/*
 * Holds an alert action string, meant to be one of the three action constants, and a duress flag;
 * both are set once in the constructor and only read afterwards.
 */
package com.dalbedor.frontline.entities;

public class ActivateAlertObject {
	public static final String ACTION_ACTIVATE = "activate";
	public static final String ACTION_CANCEL = "cancel";
	public static final String ACTION_ON = "on";
	
	private String action;
	private boolean isDuress;
	
	public String getAction() {
		return action;
	}
	
	public boolean getIsDuress() {
		return isDuress;
	}
	
	public ActivateAlertObject(String action, boolean isDuress) {
		this.action = action;
		this.isDuress = isDuress;
	}
	
	
	
}
