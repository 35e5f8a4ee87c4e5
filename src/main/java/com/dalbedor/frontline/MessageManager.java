/*
 * Keeps an in-memory cache of the messages that belong to the signed-in users, backed by two
 * ORMLite tables: one that links user names to message ids and one that holds the message rows.
 * reloadMessages rebuilds the cache by collecting every known user name, reading the matching link
 * rows and then loading the message rows those links point to. addMessage writes both tables and
 * then reloads. The read and deleted setters change the stored "state" column and then flag the
 * matching cached Message objects, so the unread count and the filtered list show the change
 * without a reload. The list field stays null until reloadMessages first runs.
 */
package com.dalbedor.frontline;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.dalbedor.frontline.database.DatabaseHelper;
import com.dalbedor.frontline.database.MessageData;
import com.dalbedor.frontline.database.UserMessageData;
import com.dalbedor.frontline.entities.Message;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.webapi.WebAPIHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Singleton scope means the app shares one instance, obtained through
 * MessageManager_.getInstance_, so the cache and current message are the same for every caller.
 */
@EBean(scope = EBean.Scope.Singleton)
public class MessageManager {
    @RootContext
    Context context;
    @Bean
    WebAPIHelper webAPIHelper;
    @Bean
    UserManager userManager;
    @Bean
    DatabaseHelper dbHelper;
    /**
     * Holds whatever the caller last set, and is returned unchanged; no other method here reads or
     * clears it.
     */
    private Message currentMessage;
    /**
     * The cache of loaded messages; reloadMessages swaps in a new list, so lists taken earlier
     * from getNotDeletedMessages are separate copies.
     */
    private ArrayList<Message> messages;

    protected MessageManager() {
    }

    /**
     * The cache is replaced before anything is queried, so when getUsers returns null the cache
     * ends up empty. When a query throws, it keeps only the rows added before the failure.
     */
    public void reloadMessages() {
        messages = new ArrayList<Message>();
        ArrayList<String> userIds = new ArrayList<String>();
        if (userManager.getUsers() != null) {
            for (UserData user : userManager.getUsers()) {
                // User names are the key stored in the link table's "user" column, which the IN
                // query below matches against.
                userIds.add(user.getCredentials().getUsername());
            }
            try {
                Dao<MessageData, Integer> messageDao = dbHelper.getMessageDao();
                Dao<UserMessageData, Integer> userMessageDao = dbHelper.getUserMessageDao();
                List<UserMessageData> ums;
                // Returns one link row per (message, user) pair. A message linked to two users
                // adds its id twice, but the IN match below still returns that message row once.
                ums = userMessageDao.queryBuilder().where().in("user", userIds).query();
                ArrayList<String> messageIds = new ArrayList<String>();

                if (ums != null && ums.size() > 0) {
                    for (UserMessageData um : ums) {
                        messageIds.add(um.getMessageId());
                    }
                }
                // The message query runs only when at least one link was found.
                if (messageIds.size() > 0) {
                    List<MessageData> msgs = null;
                    msgs = messageDao.queryBuilder().where().in("id", messageIds).query();
                    for (MessageData msg : msgs) {
                        // Each stored row is converted into the Message entity that the rest of
                        // the app works with.
                        messages.add(msg.toMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new list on every call, so removing items from the result leaves the cache
     * untouched.
     */
    public ArrayList<Message> getNotDeletedMessages() {
        ArrayList<Message> notDeletedMessages = new ArrayList<Message>();
        for (Message message : messages) {
            if (!message.isDeleted()) {
                notDeletedMessages.add(message);
            }
        }
        return notDeletedMessages;
    }

    /**
     * Counts messages that are neither deleted nor read. For example, three cached messages with
     * one read and one deleted give 1. Before the first load, when the cache is null, the count is
     * 0.
     */
    public int getNumberOfMessages() {
        int number = 0;
        if (messages == null) {
            number = 0;
        } else {
            for (Message message : messages) {
                if (!message.isDeleted() && !message.isRead()) {
                    number++;
                }
            }
        }
        return number;
    }

    /**
     * Empties the cache in place and leaves the database as it is, so the next reloadMessages
     * brings the stored messages back.
     */
    public void clearAllMessages() {
        messages.clear();
    }

    public Message getCurrentMessage() {
        return currentMessage;
    }

    public void setCurrentMessage(Message message) {
        currentMessage = message;
    }

    /**
     * Links the message to every current user, stores the message row, then reloads the cache.
     * createOrUpdate inserts a row, or updates it when the DAO finds one with the same id.
     */
    public void addMessage(MessageData messageData) {
        String messageId = messageData.getId();

        // When writing a link fails for one user, that user is skipped and the loop continues with
        // the rest.
        for (UserData user : userManager.getUsers()) {
            try {
                Dao<UserMessageData, Integer> userMessageDao = dbHelper.getUserMessageDao();
                String userName = user.getCredentials().getUsername();
                UserMessageData um = new UserMessageData(messageId, userName);
                userMessageDao.createOrUpdate(um);
            } catch (SQLException e) {

            }
        }

        try {
            Dao<MessageData, Integer> messageDao = dbHelper.getMessageDao();
            messageDao.createOrUpdate(messageData);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The reload makes the cache pick up the new message and any new links.
        reloadMessages();
    }

    /**
     * The subclass runs this body on a background executor. The stored row is marked "read" before
     * the server is told, and the cache is updated afterwards.
     */
    @Background
    public void setMessageRead(String id) {
        if (id != null) {
            try {
                Dao<MessageData, Integer> messageDao = dbHelper.getMessageDao();
                UpdateBuilder<MessageData, Integer> updateBuilder = messageDao.updateBuilder();
                updateBuilder.where().eq("id", id);
                updateBuilder.updateColumnValue("state", "read");
                updateBuilder.update();

                // The server is only told after the local update succeeds; an exception from the
                // update skips this call.
                webAPIHelper.setMessageRead(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The loop is outside the try, so the cached copy is flagged read even when the
            // database or server call failed.
            for (Message message : messages) {
                if (id.equals(message.getId())) {
                    message.setIsRead();
                }
            }
        }
    }

    /**
     * Works like setMessageRead but with the state value "deleted". It runs on the caller's thread
     * and does not contact the server.
     */
    public void setMessageDeleted(String id) {
        if (id != null) {
            try {
                Dao<MessageData, Integer> messageDao = dbHelper.getMessageDao();
                UpdateBuilder<MessageData, Integer> updateBuilder = messageDao.updateBuilder();
                updateBuilder.where().eq("id", id);
                updateBuilder.updateColumnValue("state", "deleted");
                updateBuilder.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (Message message : messages) {
                if (id.equals(message.getId())) {
                    message.setIsDeleted();
                }
            }
        }
    }
}
