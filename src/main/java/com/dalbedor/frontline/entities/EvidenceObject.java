package com.dalbedor.frontline.entities;

/**
 * Feedback record for a captured photo or video: adds the media type (TYPE_PHOTO or TYPE_VIDEO),
 * the capture coordinates and an optional task id to the base note, file id, part number and
 * timestamp. getDescription reports only the type.
 */
public class EvidenceObject extends BaseFeedbackObject {
	public static final String TYPE_PHOTO = "photo";
	public static final String TYPE_VIDEO = "video";

	protected String type;
	protected String taskId;
	protected double latitude;
    protected double longitude;
	
	/**
	 * Short form for evidence not tied to a task; taskId stays null.
	 */
	public EvidenceObject(String type, double latitude, double longitude, String note, String fileId, int number, String timestamp) {
		this(type, latitude, longitude, note, fileId, number, timestamp, null);
	}

	public EvidenceObject(String type, double latitude, double longitude, String note, String fileId, int number, String timestamp, String taskId) {
		super(note, fileId, number, timestamp);
		this.type = type;
		this.latitude = latitude;
		this.longitude = longitude;
		this.taskId = taskId;
	}

	public String getType() {
		return type;
	}

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
	public String getDescription() {
		return "evidence of type: " + type;
	}
}
