package com.dalbedor.frontline;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.dalbedor.frontline.database.DatabaseHelper;
import com.dalbedor.frontline.database.FeedbackData;
import com.dalbedor.frontline.database.UserFeedbackData;
import com.dalbedor.frontline.entities.BaseFeedbackObject;
import com.dalbedor.frontline.entities.EvidenceObject;
import com.dalbedor.frontline.entities.FeedbackObject;
import com.dalbedor.frontline.entities.ScanTaskFeedbackObject;
import com.dalbedor.frontline.entities.TaskFeedbackObject;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.util.NetworkUtil;
import com.dalbedor.frontline.webapi.WebAPIException;
import com.dalbedor.frontline.webapi.WebAPIHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Feedback, task feedback and evidence waiting to be uploaded. Each item is stored first, linked
 * to the users logged in at that time, and deleted once the server has taken it; items that fail
 * stay stored until restoreQueue runs again.
 */
@EBean(scope = EBean.Scope.Singleton)
public class FeedbackUploadQueue {

    private static final String TAG = "FeedbackUploadQueue";
    /**
     * Task feedback has the same fields as feedback, so the stored type is what tells them apart.
     */
    private static final String TYPE_TASK_FEEDBACK = "task_feedback";
    private static final Map<String, Class<? extends BaseFeedbackObject>> TYPES = new HashMap<String, Class<? extends BaseFeedbackObject>>();

    static {
        TYPES.put(FeedbackData.TYPE_FEEDBACK, FeedbackObject.class);
        TYPES.put(TYPE_TASK_FEEDBACK, TaskFeedbackObject.class);
        TYPES.put(FeedbackData.TYPE_SCAN_TASK, ScanTaskFeedbackObject.class);
        TYPES.put(FeedbackData.TYPE_EVIDENCE, EvidenceObject.class);
    }

    @RootContext
    Context context;
    @Bean
    WebAPIHelper webApiHelper;
    @Bean
    DatabaseHelper dbHelper;
    @Bean
    UserManager userManager;

    private final Gson gson = new Gson();

    public void addToQueue(BaseFeedbackObject feedback, Uri media) {
        String type = null;
        for (Map.Entry<String, Class<? extends BaseFeedbackObject>> entry : TYPES.entrySet()) {
            if (entry.getValue() == feedback.getClass()) {
                type = entry.getKey();
            }
        }
        try {
            FeedbackData data = new FeedbackData(type, media == null ? null : media.toString(), gson.toJson(feedback));
            dbHelper.getFeedbackDao().create(data);
            Dao<UserFeedbackData, Integer> userFeedbackDao = dbHelper.getUserFeedbackDao();
            for (UserData user : userManager.getUsers()) {
                userFeedbackDao.create(new UserFeedbackData(data.getId(), user.getCredentials().getUsername()));
            }
        } catch (SQLException e) {
            Log.e(TAG, "cannot store " + feedback.getDescription(), e);
        }
        uploadQueue();
    }

    public void restoreQueue() {
        uploadQueue();
    }

    /**
     * Sends the stored items of the logged-in users, oldest first, and stops at the first failure
     * so the rest wait for the next attempt. Runs one at a time.
     */
    @Background(serial = "feedbackUpload")
    void uploadQueue() {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return;
        }
        try {
            Dao<FeedbackData, Integer> feedbackDao = dbHelper.getFeedbackDao();
            Dao<UserFeedbackData, Integer> userFeedbackDao = dbHelper.getUserFeedbackDao();
            ArrayList<SelectArg> userNames = new ArrayList<SelectArg>();
            for (UserData user : userManager.getUsers()) {
                userNames.add(new SelectArg(user.getCredentials().getUsername()));
            }
            if (userNames.isEmpty()) {
                return;
            }
            ArrayList<SelectArg> feedbackIds = new ArrayList<SelectArg>();
            for (UserFeedbackData userFeedback : userFeedbackDao.queryBuilder().where().in(UserFeedbackData.FIELD_USER, userNames).query()) {
                feedbackIds.add(new SelectArg(userFeedback.getFeedbackId()));
            }
            if (feedbackIds.isEmpty()) {
                return;
            }
            List<FeedbackData> items = feedbackDao.queryBuilder().orderBy(FeedbackData.FIELD_ID, true).where().in(FeedbackData.FIELD_ID, feedbackIds).query();
            for (FeedbackData item : items) {
                BaseFeedbackObject feedback = gson.fromJson(item.getJson(), TYPES.get(item.getType()));
                webApiHelper.sendFeedback(feedback, item.getPath() == null ? null : Uri.parse(item.getPath()));
                feedbackDao.deleteById(item.getId());
                userFeedbackDao.delete(userFeedbackDao.queryForEq(UserFeedbackData.FIELD_FEEDBACK_ID, item.getId()));
            }
        } catch (WebAPIException e) {
            Log.w(TAG, "upload failed, kept for later", e);
        } catch (SQLException e) {
            Log.e(TAG, "cannot read the queue", e);
        }
    }
}
