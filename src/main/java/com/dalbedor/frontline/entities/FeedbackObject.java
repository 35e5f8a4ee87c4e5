package com.dalbedor.frontline.entities;

/**
 * Feedback record tied to a push task id and carrying a status string, alongside the base note,
 * file id, part number and timestamp; getDescription reports the status.
 */
public class FeedbackObject extends BaseFeedbackObject {
	
	protected String pushTaskId;
	protected String status;

	public FeedbackObject(String pushTaskId, String status, String note, String fileId, int number, String timestamp) {
		super(note, fileId, number, timestamp);
		this.pushTaskId = pushTaskId;
		this.status = status;
	}

	public String getPushTaskId() {
		return pushTaskId;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public String getDescription() {
		return "feedback with status: " + status;
	}

}
