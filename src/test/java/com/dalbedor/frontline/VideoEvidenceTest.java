/*
 * Sets recording to 5 s segments with at most 2 of them, then opens home with the
 * background-launch extra so the alarm starts. After waiting for the /event/alert request, the
 * test advances the main looper's clock. After 5 s there is one evidence row in the feedback
 * table. After another 20 s there are still only two, numbered 1 and 2 and sharing one file id.
 */
package com.dalbedor.frontline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalbedor.frontline.activities.HomeActivity_;
import com.dalbedor.frontline.database.DatabaseHelper_;
import com.dalbedor.frontline.database.FeedbackData;
import com.dalbedor.frontline.entities.EvidenceObject;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * While the alarm runs, the home screen records evidence video in segments of videoLength
 * seconds, at most videoCount of them, each queued as evidence of one recording.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEvidenceTest {

	private LoggedInDevice session;

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void theAlarmRecordsAndQueuesTheSegments() throws Exception {
		session = new LoggedInDevice();
		SettingsManager_.getInstance_(session.app).setVideoLength(5);
		SettingsManager_.getInstance_(session.app).setVideoCount(2);

		Intent alarm = HomeActivity_.intent(session.app).get().putExtra("launchHomeActivityFromBg", 1);
		Robolectric.buildActivity(HomeActivity_.class, alarm).setup();
		// Waits in real time, for up to ten seconds, until the server has logged an /event/alert
		// request.
		TestDevice.waitFor(() -> !session.server.received("/event/alert").isEmpty());
		shadowOf(getMainLooper()).idle();

		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, evidence().size());
		// Twenty more seconds would fit four more 5 s segments, so a count of 2 shows that the
		// videoCount limit holds.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
		List<FeedbackData> parts = evidence();
		assertEquals(2, parts.size());
		EvidenceObject first = new Gson().fromJson(parts.get(0).getJson(), EvidenceObject.class);
		EvidenceObject second = new Gson().fromJson(parts.get(1).getJson(), EvidenceObject.class);
		assertEquals(EvidenceObject.TYPE_VIDEO, first.getType());
		assertEquals(1, first.getNumber());
		assertEquals(2, second.getNumber());
		assertEquals(first.getFileId(), second.getFileId());
	}

	private List<FeedbackData> evidence() throws Exception {
		// Rows are matched on the type column, so only evidence entries are counted and other
		// queued feedback is not.
		return DatabaseHelper_.getInstance_(session.app).getFeedbackDao().queryForEq("type", FeedbackData.TYPE_EVIDENCE);
	}
}
