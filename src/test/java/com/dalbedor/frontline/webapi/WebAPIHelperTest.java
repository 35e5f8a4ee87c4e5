/*
 * Runs WebAPIHelper against a local StubServer that holds one user, checking the access-token flow
 * by counting the requests the server received. setUp resets AppSingletons before getting the
 * helper and points the helper at the server's URL; tearDown stops the server. The last test
 * checks when a WebAPIException uses the server's message and when it uses the app's own text.
 */
package com.dalbedor.frontline.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dalbedor.frontline.AppSingletons;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.AuthObject;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpServerErrorException;

import stubserver.StubServer;
import stubserver.StubUser;

@RunWith(RobolectricTestRunner.class)
public class WebAPIHelperTest {

	private StubServer server;
	private WebAPIHelper apiHelper;

	@Before
	public void setUp() throws Exception {
		AppSingletons.reset();
		server = new StubServer().addUser(new StubUser("u1", "ann@example.com", "secret", "Ann", "Lee")).start();
		apiHelper = WebAPIHelper_.getInstance_(RuntimeEnvironment.getApplication());
		apiHelper.setRootUrl(server.url());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loginFetchesATokenAfterTheFirst401AndKeepsIt() throws Exception {
		apiHelper.setCredentials(new AuthObject("ann@example.com", "secret", "reg-1"), true);
		// The first call is answered 401, so the helper fetches a token and sends the registration
		// id from the credentials in that request's body.
		assertEquals("Ann Lee", apiHelper.login().getFullname());
		assertEquals("reg-1", server.received("/user/access-token").get(0).json.get("gcmRegistrationId").getAsString());

		// The kept token is reused: there is still one token request, and a second data request.
		apiHelper.login();
		assertEquals(1, server.received("/user/access-token").size());
		assertEquals(2, server.received("/user/data").size());

		apiHelper.logout();
		// After logout, a new login still succeeds.
		assertEquals("Ann Lee", apiHelper.login().getFullname());
	}

	@Test
	public void aFreshTokenThatIsRefusedTooEndsInAnError() {
		// With refused set, the server also rejects the new token.
		server.user("ann@example.com").refused = true;
		apiHelper.setCredentials(new AuthObject("ann@example.com", "secret", "reg-1"), true);
		try {
			apiHelper.logout();
			fail();
		} catch (WebAPIException e) {
			// The helper asks for a token only once before giving up with an exception.
			assertEquals(1, server.received("/user/access-token").size());
		}
	}

	@Test
	public void withoutAServerMessageTheAppsOwnTextIsShown() {
		// With the server gone, the connection fails, so no server message exists.
		server.stop();
		try {
			apiHelper.login();
			fail();
		} catch (WebAPIException e) {
			assertFalse(e.hasServerMessage());
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.serverUnreachable), e.preferServerMessage());
		}
		WebAPIException gateway = new WebAPIException(new HttpServerErrorException(HttpStatus.BAD_GATEWAY, "Bad Gateway",
				"<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
		// A 502 whose body is an HTML page is not taken as a server message.
		assertFalse(gateway.hasServerMessage());
	}
}
