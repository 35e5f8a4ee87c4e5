package com.dalbedor.frontline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalbedor.frontline.entities.AuthObject;
import com.dalbedor.frontline.entities.UserData;
import com.google.gson.Gson;

import org.junit.Test;

public class UserManagerTest {

	@Test
	public void thePrimaryRolePassesToARemainingUserUntilNoneIsLeft() {
		UserManager userManager = new UserManager();
		UserData ann = user("u1", "ann@example.com");
		UserData bob = user("u2", "bob@example.com");
		userManager.addUser(ann);
		userManager.addUser(bob);
		assertSame(ann, userManager.getPrimaryUser());
		assertTrue(userManager.hasUser("bob@example.com"));

		userManager.removeUser(ann);
		assertSame(bob, userManager.getPrimaryUser());
		assertFalse(userManager.hasUser("ann@example.com"));
		userManager.removeUser(bob);
		assertNull(userManager.getPrimaryUser());
		assertFalse(userManager.isAnyUserLoggedIn());
	}

	private static UserData user(String id, String login) {
		UserData user = new Gson().fromJson("{\"id\":\"" + id + "\"}", UserData.class);
		user.setCredentials(new AuthObject(login, "secret", "reg-1"));
		return user;
	}
}
