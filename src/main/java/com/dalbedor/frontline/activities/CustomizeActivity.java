/*
 * Lets the user pick the type of each of the four home buttons and saves that choice. loadSlots
 * fills slotTypes from the primary user's list or from defaults, and slot and type taps then edit
 * that array. Done turns the array into strings for saveButtons, which runs off the UI thread,
 * calls the server and, on success, hands off to onButtonsSaved on the UI thread. slotTypes and
 * selectedSlot are the shared state that every handler reads.
 */
package com.dalbedor.frontline.activities;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.util.HomeButtonType;
import com.dalbedor.frontline.util.NetworkUtil;
import com.dalbedor.frontline.webapi.WebAPIException;

import java.util.ArrayList;
import java.util.Arrays;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Chooses the types of the four home buttons: tap a slot, then a type. Done saves them to the
 * primary user's buttons, to custom_home_prefs and to the server, then returns home.
 */
@EActivity(R.layout.customize_activity)
public class CustomizeActivity extends BaseActivity {

	private static final String TAG = "CustomizeActivity";
	public static final String CUSTOM_HOME_PREFS_NAME = "custom_home_prefs";

	/**
	 * The types with a string form, each with its button here and its title and icon as on home.
	 */
	private static final HomeButtonType[] TYPES = { HomeButtonType.EVIDENCE, HomeButtonType.CONTACTS,
			HomeButtonType.TASKS, HomeButtonType.ACTIVITY, HomeButtonType.SETTINGS, HomeButtonType.MAP,
			HomeButtonType.FLASHLIGHT };
	/**
	 * Parallel to TYPES: entry i of TYPES, TYPE_BUTTON_IDS, TYPE_TITLES and TYPE_ICONS describes
	 * the same type, so all four arrays must keep the same length and order.
	 */
	private static final int[] TYPE_BUTTON_IDS = { R.id.btnEvidence, R.id.btnContact, R.id.btnTasks,
			R.id.btnActivity, R.id.btnSettings, R.id.btnMap, R.id.btnFlashlight };
	private static final int[] TYPE_TITLES = { R.string.btnEvidence, R.string.btnCallERC, R.string.btnTasks,
			R.string.btnActivity, R.string.btnSettings, R.string.btnMap, R.string.btnFlashlight };
	private static final int[] TYPE_ICONS = { R.drawable.home_evidence, R.drawable.home_phone, R.drawable.home_tasks,
			R.drawable.home_activity, R.drawable.home_settings, R.drawable.home_map, R.drawable.flashlight_on };
	/**
	 * One tag per home slot; its length sizes slotTypes and must match the four buttons in slots.
	 */
	private static final String[] SLOT_TAGS = { HomeButtonType.BUTTON_0_TAG, HomeButtonType.BUTTON_1_TAG,
			HomeButtonType.BUTTON_2_TAG, HomeButtonType.BUTTON_3_TAG };

	@ViewById
	Button btnHome0;
	@ViewById
	Button btnHome1;
	@ViewById
	Button btnHome2;
	@ViewById
	Button btnHome3;

	private Button[] slots;
	private HomeButtonType[] slotTypes = new HomeButtonType[SLOT_TAGS.length];
	/**
	 * Index into slots of the slot that the next type tap fills; it starts on the first slot.
	 */
	private int selectedSlot = 0;

	@AfterViews
	protected void loadSlots() {
		slots = new Button[] { btnHome0, btnHome1, btnHome2, btnHome3 };
		UserData user = userManager.getPrimaryUser();
		ArrayList<String> buttons = user != null ? user.getButtons() : null;
		// Slots the user's list does not name get home's defaults.
		for (int i = 0; i < slots.length; i++) {
			HomeButtonType defaultType = HomeButtonType.getDefaultType(i);
			// With a two-entry list, slots 0 and 1 parse the user's strings, while slots 2 and 3
			// take getDefaultType(2) and getDefaultType(3).
			slotTypes[i] = buttons != null && buttons.size() > i
					? HomeButtonType.fromString(buttons.get(i), defaultType.toIntValue()) : defaultType;
			showSlot(i);
		}
		showSelectedSlot();
	}

	@Click(R.id.btnBack)
	protected void btnBackOnClick(View v) {
		onBackPressed();
	}

	@Click({ R.id.btnHome0, R.id.btnHome1, R.id.btnHome2, R.id.btnHome3 })
	protected void slotOnClick(View v) {
		// indexOf compares with equals, which for views is identity, so the tapped button maps to
		// its slot, 0 to 3.
		selectedSlot = Arrays.asList(slots).indexOf(v);
		showSelectedSlot();
	}

	@Click({ R.id.btnEvidence, R.id.btnContact, R.id.btnTasks, R.id.btnActivity, R.id.btnSettings, R.id.btnMap,
			R.id.btnFlashlight })
	protected void typeOnClick(View v) {
		for (int i = 0; i < TYPE_BUTTON_IDS.length; i++) {
			// Only the TYPES entry at the matching index is written; a view id not in the table
			// leaves the slot as it was.
			if (TYPE_BUTTON_IDS[i] == v.getId()) {
				slotTypes[selectedSlot] = TYPES[i];
			}
		}
		// Redraws the edited slot before selectedSlot moves on; from slot 3 the selection wraps to
		// (3 + 1) % 4 = 0.
		showSlot(selectedSlot);
		// The next slot comes up, so four taps fill the four buttons.
		selectedSlot = (selectedSlot + 1) % slots.length;
		showSelectedSlot();
	}

	@Click(R.id.btnDone)
	protected void btnDoneOnClick(View v) {
		ArrayList<String> buttons = new ArrayList<String>();
		for (int i = 0; i < slotTypes.length; i++) {
			// Strings are built in slot order, so list position i is slot i, the same order in
			// which loadSlots reads them back.
			buttons.add(HomeButtonType.toString(slotTypes[i]));
		}
		saveButtons(buttons);
	}

	@Background
	protected void saveButtons(ArrayList<String> buttons) {
		// Returns before the progress is shown, so the finally block and its dismiss are not
		// reached on this path.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			showOneButtonDialog(getString(R.string.genericError), getString(R.string.noDataConnection));
			return;
		}
		showIndeterminateProgress(null);
		try {
			// On a WebAPIException nothing local changes; onButtonsSaved is reached only when the
			// server call returns normally.
			apiHelper.saveUserSettings(buttons);
			onButtonsSaved(buttons);
		} catch (WebAPIException e) {
			showOneButtonDialog(getString(R.string.genericError), e.preferServerMessage());
			Log.w(TAG, e);
		} finally {
			dissmissIndeterminateProgress();
		}
	}

	@UiThread
	protected void onButtonsSaved(ArrayList<String> buttons) {
		// Kept here once the server has them.
		SharedPreferences.Editor editor = getSharedPreferences(CUSTOM_HOME_PREFS_NAME, MODE_PRIVATE).edit();
		for (int i = 0; i < slotTypes.length; i++) {
			// Stored values come from slotTypes, not from the string list, and are keyed by each
			// slot's tag; apply writes them in the background.
			editor.putInt(SLOT_TAGS[i], slotTypes[i].toIntValue());
		}
		editor.apply();

		// Home builds its buttons from this list.
		UserData user = userManager.getPrimaryUser();
		// The list is edited in place, so other holders of the same UserData see the new buttons;
		// with no user or no list, only the preferences change.
		if (user != null && user.getButtons() != null) {
			user.getButtons().clear();
			user.getButtons().addAll(buttons);
		}
		btnHomeOnClick(null);
	}

	private void showSlot(int slot) {
		// Example: MAP is at index 5, so the slot shows R.string.btnMap with home_map as its top
		// icon. Each slot type must be in TYPES, because indexOf otherwise gives -1 and the array
		// lookups throw.
		int type = Arrays.asList(TYPES).indexOf(slotTypes[slot]);
		slots[slot].setText(TYPE_TITLES[type]);
		slots[slot].setCompoundDrawablesWithIntrinsicBounds(0, TYPE_ICONS[type], 0, 0);
	}

	private void showSelectedSlot() {
		for (int i = 0; i < slots.length; i++) {
			// Exactly one slot is marked selected at a time.
			slots[i].setSelected(i == selectedSlot);
		}
	}
}
