package com.dalbedor.frontline;

import com.dalbedor.frontline.entities.UserData;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;

/**
 * The users logged in on this device, kept in memory. The first user added becomes the primary
 * user, whose credentials are used to fetch tokens.
 */
@EBean(scope = EBean.Scope.Singleton)
public class UserManager {

    private final ArrayList<UserData> users = new ArrayList<UserData>();
    private UserData primaryUser;

    public boolean isAnyUserLoggedIn() {
        return !users.isEmpty();
    }

    public UserData getPrimaryUser() {
        return primaryUser;
    }

    public void setPrimaryUser(UserData user) {
        primaryUser = user;
    }

    /**
     * The live list: removing through its iterator removes the user.
     */
    public List<UserData> getUsers() {
        return users;
    }

    /**
     * Matches the user name the user logged in with.
     */
    public boolean hasUser(String login) {
        for (UserData user : users) {
            if (user.getCredentials() != null && user.getCredentials().getUsername().equals(login)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches both the user name and the password the user logged in with.
     */
    public boolean hasUser(String login, String password) {
        for (UserData user : users) {
            if (user.getCredentials() != null && user.getCredentials().getUsername().equals(login)
                    && user.getCredentials().getPassword().equals(password)) {
                return true;
            }
        }
        return false;
    }

    public void addUser(UserData user) {
        users.add(user);
        if (primaryUser == null) {
            primaryUser = user;
        }
    }

    /**
     * Removing the primary user hands that role to the first remaining user, or to nobody.
     */
    public void removeUser(UserData user) {
        users.remove(user);
        if (primaryUser == user) {
            primaryUser = users.isEmpty() ? null : users.get(0);
        }
    }

    public void removeAllUsers() {
        users.clear();
        primaryUser = null;
    }
}
