// Stand-in for the app's server: a meeting created through /meeting/create-meeting.
package stubserver;

public final class StubMeeting {
	public final String id;
	public final String userId;
	/** The note sent on creation (the guest's name). */
	public final String note;
	/** Duration in seconds sent on creation. */
	public final int seconds;
	/** Sum of the minutes added through /meeting/update-meeting. */
	public int addedMinutes;
	public boolean cancelled;

	StubMeeting(String id, String userId, String note, int seconds) {
		this.id = id;
		this.userId = userId;
		this.note = note;
		this.seconds = seconds;
	}
}
