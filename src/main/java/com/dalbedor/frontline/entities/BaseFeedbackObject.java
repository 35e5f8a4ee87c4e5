/*
 * Common base for feedback and evidence records: a note, a file id, a part number and a timestamp
 * string, all set in the constructor, with each subclass supplying getDescription. The STATE_
 * constants are shared status strings for subclasses.
 */
package com.dalbedor.frontline.entities;

public abstract class BaseFeedbackObject {
	public static final String STATE_ACCEPT = "accept"; 
	public static final String STATE_CLOSE = "close";
	public static final String STATE_REJECT = "reject";
	public static final String STATE_TIMEOUT = "timeout";

	protected String note;
	protected String fileId;
	protected int partNo;
	protected String timestamp;
	
	public BaseFeedbackObject(String note, String fileId, int number, String timeStamp) {
		this.note = note;
		this.fileId = fileId;
		this.partNo = number;
		this.timestamp = timeStamp;
	}

	public String getNote() {
		return note;
	}

	public String getFileId() {
		return fileId;
	}

	/**
	 * Returns partNo, the value passed as number to the constructor.
	 */
	public int getNumber() {
		return partNo;
	}
	
	public abstract String getDescription();
}
