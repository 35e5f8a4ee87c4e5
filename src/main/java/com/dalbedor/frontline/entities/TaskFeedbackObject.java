/*
 * Feedback on a pushed task. It passes note, file id, number and timestamp to BaseFeedbackObject,
 * keeps the task id and status itself, and builds its description from the status.
 */
package com.dalbedor.frontline.entities;

public class TaskFeedbackObject extends BaseFeedbackObject {
    protected String pushTaskId;
    protected String status;

    public TaskFeedbackObject(String pushTaskId, String status, String note,
                              String fileId, int number, String timeStamp) {
        super(note, fileId, number, timeStamp);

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
