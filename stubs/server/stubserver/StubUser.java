// Stand-in for the app's server: one user account as that server keeps it. The non-transient fields
// are sent as UserData (GET /user/data) under these names; the transient ones are server-side state.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;

public final class StubUser {
	public String id;
	public String email;
	public String login;
	public String firstname;
	public String lastname;
	public String mobile;
	public String gender;
	public int age;
	public String pin;
	public ArrayList<Client> clients = new ArrayList<Client>();
	public String duressPin = "9999";
	public int inactivityL1Sec = 300;
	public int deltaInactivityL2Sec = 300;
	public boolean areGeofencesInvalid;
	/** GPS update period in seconds. */
	public int trackingLevelValue = 40;
	public ArrayList<StubDutyArea> dutyAreas = new ArrayList<StubDutyArea>();
	/** 0 high, 1 normal, 2 low. */
	public int trackingLevel = 1;
	public ArrayList<String> taskRejectionReasons = new ArrayList<String>();
	public ArrayList<String> buttons = new ArrayList<String>();

	public transient String password;
	/** Last action posted to /event/alert ("on", "activate", "cancel"), null before any. */
	public transient String alertAction;
	/** isDuress of the last /event/alert post. */
	public transient boolean duress;
	/** Every call made with this user's token gets 401, as for a user lacking rights. */
	public transient boolean refused;

	public StubUser(String id, String login, String password, String firstname, String lastname) {
		this.id = id;
		this.login = login;
		this.email = login;
		this.password = password;
		this.firstname = firstname;
		this.lastname = lastname;
	}

	public StubUser client(String clientId, String clientName) {
		clients.add(new Client(clientId, clientName));
		return this;
	}

	public StubUser dutyArea(StubDutyArea area) {
		dutyAreas.add(area);
		return this;
	}

	public StubUser taskRejectionReasons(String... reasons) {
		taskRejectionReasons.addAll(Arrays.asList(reasons));
		return this;
	}

	public StubUser buttons(String... names) {
		buttons.addAll(Arrays.asList(names));
		return this;
	}

	/** A client company, sent as {"id","client_name"}. */
	public static final class Client {
		public String id;
		public String client_name;

		public Client(String id, String client_name) {
			this.id = id;
			this.client_name = client_name;
		}
	}
}
