package com.dalbedor.frontline.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.androidannotations.annotations.EBean;

/**
 * Database helper class used to manage the creation and upgrading of your database. This class also usually provides
 * the DAOs used by the other classes.
 */
@EBean(scope = EBean.Scope.Singleton)
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Database file name; changing it starts from an empty file and leaves the old one in place.
	 */
	private static final String DATABASE_NAME = "frontline.db";
	/**
	 * Raising this makes onUpgrade run on existing installs, and onUpgrade drops every table, so
	 * all stored rows are lost.
	 */
	private static final int DATABASE_VERSION = 16;

	// the DAO objects we use to access the TaskData table
	private Dao<TaskData, Integer> taskDao = null;
	private RuntimeExceptionDao<TaskData, Integer> taskRuntimeDao = null;
	private Dao<ScanTaskData, Integer> scanTaskDao = null;

	private Dao<MessageData, Integer> messageDao = null;
	private Dao<UserMessageData, Integer> userMessageDao = null;

	private Dao<FeedbackData, Integer> feedbackDao = null;
	private Dao<UserFeedbackData, Integer> userFeedbackDao = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * This is called when the database is first created. Usually you should call createTable statements here to create
	 * the tables that will store your data.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Any failure is rethrown unchecked, so opening the database fails rather than running
		// with only some tables.
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			// Each table listed here must also be dropped in onUpgrade, or it survives an upgrade
			// with its old schema.
			TableUtils.createTable(connectionSource, TaskData.class);
			TableUtils.createTable(connectionSource, ScanTaskData.class);
			TableUtils.createTable(connectionSource, MessageData.class);
			TableUtils.createTable(connectionSource, UserMessageData.class);
			TableUtils.createTable(connectionSource, FeedbackData.class);
			TableUtils.createTable(connectionSource, UserFeedbackData.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * This is called when your application is upgraded and it has a higher version number. This allows you to adjust the
	 * various data to match the new version number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Upgrades do not migrate data: tables are dropped (ignoring ones that are missing) and
		// recreated empty, whatever oldVersion and newVersion are.
		try {
			Log.i(DatabaseHelper.class.getName(), "onUpgrade");
			TableUtils.dropTable(connectionSource, TaskData.class, true);
			TableUtils.dropTable(connectionSource, ScanTaskData.class, true);
			TableUtils.dropTable(connectionSource, MessageData.class, true);
			TableUtils.dropTable(connectionSource, UserMessageData.class, true);
			TableUtils.dropTable(connectionSource, FeedbackData.class, true);
			TableUtils.dropTable(connectionSource, UserFeedbackData.class, true);
			// after we drop the old databases, we create the new ones
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the Database Access Object (DAO) for our TaskData class. It will create it or just give the cached value.
	 */
	public Dao<TaskData, Integer> getTaskDao() throws SQLException {
		// The DAO is fetched once and cached until close() clears it.
		if (taskDao == null) {
			taskDao = getDao(TaskData.class);
		}
		return taskDao;
	}

	public Dao<ScanTaskData, Integer> getScanTaskDao() throws SQLException {
		if (scanTaskDao == null) {
			scanTaskDao = getDao(ScanTaskData.class);
		}
		return scanTaskDao;
	}
	
	public Dao<MessageData, Integer> getMessageDao() throws SQLException {
		if (messageDao == null) {
			messageDao = getDao(MessageData.class);
		}
		return messageDao;
	}
	
	public Dao<UserMessageData, Integer> getUserMessageDao() throws SQLException {
		if (userMessageDao == null) {
			userMessageDao = getDao(UserMessageData.class);
		}
		return userMessageDao;
	}
	public Dao<FeedbackData, Integer> getFeedbackDao() throws SQLException {
		if (feedbackDao == null) {
			feedbackDao = getDao(FeedbackData.class);
		}
		return feedbackDao;
	}
	public Dao<UserFeedbackData, Integer> getUserFeedbackDao() throws SQLException {
		if (userFeedbackDao == null) {
			userFeedbackDao = getDao(UserFeedbackData.class);
		}
		return userFeedbackDao;
	}

	/**
	 * Returns the RuntimeExceptionDao (Database Access Object) version of a Dao for our TaskData class. It will
	 * create it or just give the cached value. RuntimeExceptionDao only throws RuntimeExceptions.
	 */
	public RuntimeExceptionDao<TaskData, Integer> getSimpleDataDao() {
		if (taskRuntimeDao == null) {
			taskRuntimeDao = getRuntimeExceptionDao(TaskData.class);
		}
		return taskRuntimeDao;
	}

	/**
	 * Close the database connections and clear the cached task DAOs.
	 */
	@Override
	public void close() {
		// The task DAO fields are nulled after the connection closes, so the next getter call
		// fetches them again.
		super.close();
		taskDao = null;
		scanTaskDao = null;
		taskRuntimeDao = null;
	}
}
