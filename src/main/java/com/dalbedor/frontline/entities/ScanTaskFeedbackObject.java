/*
 * Task feedback that also records a scan id. Only the description differs from the parent: status
 * "done" yields "scan task feedback with status: done".
 */
package com.dalbedor.frontline.entities;

public class ScanTaskFeedbackObject extends TaskFeedbackObject {
    protected String scanId;

    public ScanTaskFeedbackObject(String pushTaskId, String scanId, String status, String note, String fileId, int number, String timeStamp) {
        super(pushTaskId, status, note, fileId, number, timeStamp);
        this.scanId = scanId;
    }

    @Override
    public String getDescription() {
        return "scan task feedback with status: " + status;
    }
}
