/*
 * Drives the Settings screen as reached from the main screen's menu and checks the choices it
 * stores and the restart they cause. open builds the main screen, brings the "On" preference to
 * the wanted state, drains the service stops this made, opens Settings through the menu item's
 * intent and stops the main screen as a covered activity would be. leave stops Settings and
 * restarts the main screen, which is where a restart of LocationService and a new alarm can be
 * seen. Rows are found by the identity of their Preference in the list adapter, tapped, and
 * answered through the latest dialog, while results are read straight from shared preferences.
 */
package com.prilavo.geonote;

import static com.prilavo.geonote.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 10: the Settings screen, its stored choices and the restart they cause. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Set by open and used by leave, so leave needs an open first.
	 */
	private ActivityController<GeoNote> mainController;
	private ActivityController<Settings> settingsController;

	/** Settings from the main screen's menu, with GeoNote on or off. */
	private Settings open(boolean on)
	{
		providers(true, true);
		mainController = Robolectric.buildActivity(GeoNote.class).setup();
		GeoNote main = mainController.get();
		prefs().edit().putString("OffPeakHoursFrom", hoursFromNow(120, 180)).commit();
		// The lightbulb toggles, so it is pressed only when the stored state differs.
		if (on != prefs().getBoolean("On", false))
			click(main, R.id.GeoNoteLightbulbButton);
		// Forget the stops that starting and turning GeoNote off have made.
		while (shadowOf(app()).getNextStoppedService() != null)
		{
		}
		shadowOf(main).clickMenuItem(R.id.GeoNoteMenuSettingsButton);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Stopping the main screen here lets leave run its restart path.
		mainController.pause().stop();
		settingsController = Robolectric.buildActivity(Settings.class, intent).setup();
		return settingsController.get();
	}

	/** Back from Settings to the main screen. */
	private void leave()
	{
		settingsController.pause().stop();
		mainController.restart().resume();
	}

	private static int position(Settings settings, String key)
	{
		ListView list = settings.getListView();
		Preference pref = settings.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (list.getAdapter().getItem(i) == pref)
				return i;
		}
		throw new AssertionError(key);
	}

	private static void tap(Settings settings, String key)
	{
		ListView list = settings.getListView();
		int i = position(settings, key);
		// The adapter's own row view is clicked, with the index standing in for the row id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	private static void pick(Settings settings, String key, int entry)
	{
		tap(settings, key);
		// Picks the entry at that index in the list dialog the row opened.
		shadowOf(dialog()).clickOnItem(entry);
		idle();
	}

	private static View row(Settings settings, String key)
	{
		ListView list = settings.getListView();
		return list.getAdapter().getView(position(settings, key), null, list);
	}

	private static <T extends View> T find(View root, Class<T> type)
	{
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void setTime(View timeRow, int button, int hour, int minute)
	{
		((ViewGroup) timeRow).getChildAt(button).performClick();
		TimePicker picker = find(dialog().getWindow().getDecorView(), TimePicker.class);
		picker.setHour(hour);
		picker.setMinute(minute);
		// Only confirming the dialog stores the time.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void choicesAreStoredAndTheMainScreenRestartsWithThem()
	{
		Settings settings = open(true);
		// Entry 2 stores "Short", LED entry 5 "Red", radius entry 2 "200".
		pick(settings, "VibratePattern", 2);
		pick(settings, "LEDColor", 5);
		pick(settings, "DefaultOutgoingRadius", 2);
		tap(settings, "EnableVibrate");
		assertEquals("Short", prefs().getString("VibratePattern", null));
		assertEquals("Red", prefs().getString("LEDColor", null));
		assertEquals("200", prefs().getString("DefaultOutgoingRadius", null));
		assertFalse(prefs().getBoolean("EnableVibrate", true));

		// The seek bar snaps to steps of 5 and stores 5 to 30.
		find(row(settings, "StayOnSeekBar"), SeekBar.class).setProgress(12);
		// Progress 12 is stored as 15, and 25 as 30.
		assertEquals(15, prefs().getInt("StayOnSeekBar", 0));
		find(row(settings, "StayOnSeekBar"), SeekBar.class).setProgress(25);
		assertEquals(30, prefs().getInt("StayOnSeekBar", 0));

		// Each half of the off-peak hours keeps the other.
		prefs().edit().putString("OffPeakHoursFrom", "0:0:6:0").commit();
		View hours = row(settings, "OffPeakHoursFrom");
		setTime(hours, 1, 22, 30);
		// Setting the start keeps the end 6:0; setting the end then keeps the start 22:30.
		assertEquals("22:30:6:0", prefs().getString("OffPeakHoursFrom", null));
		setTime(hours, 3, 7, 15);
		assertEquals("22:30:7:15", prefs().getString("OffPeakHoursFrom", null));

		tap(settings, "PurchaseGeoNote");
		Intent store = shadowOf(settings).getNextStartedActivity();
		// The purchase row starts a view intent at the store page of the pro package.
		assertEquals("market://details?id=com.prilavo.geonotepro", store.getDataString());

		// The changes are flagged on leaving, and the main screen restarts GeoNote with them.
		settingsController.pause();
		assertTrue(prefs().getBoolean("wasStayAwakeSeekBarChanged", false));
		assertTrue(prefs().getBoolean("wasOffPeakHoursChanged", false));
		leave();
		assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		// The new alarm repeats every 30 minutes, the seek bar's last value.
		assertEquals(30 * 60000L, alarms().getNextScheduledAlarm().interval);
		// The main screen clears the flag once it has restarted.
		assertFalse(prefs().getBoolean("wasStayAwakeSeekBarChanged", true));
	}

	@Test
	public void offPeakHoursStartFromTheirDefaultWhenNoneIsStored()
	{
		// Built without the menu's intent and with no stored hours.
		settingsController = Robolectric.buildActivity(Settings.class).setup();
		View hours = row(settingsController.get(), "OffPeakHoursFrom");
		// The start reads midnight, and setting it to 22:30 stores an end of 6:0.
		assertEquals("12:00 am", ((Button) ((ViewGroup) hours).getChildAt(1)).getText().toString());
		setTime(hours, 1, 22, 30);
		assertEquals("22:30:6:0", prefs().getString("OffPeakHoursFrom", null));
	}

	@Test
	public void noRestartForABoxTickedTwiceOrWhileGeoNoteIsOff()
	{
		Settings settings = open(true);
		tap(settings, "StayOnWhenAsleep");
		// The second tap puts the box back, so leaving restarts nothing.
		tap(settings, "StayOnWhenAsleep");
		leave();
		assertNull(shadowOf(app()).getNextStoppedService());

		settings = open(false);
		tap(settings, "OffPeakHours");
		settingsController.pause();
		// The change is flagged, yet with GeoNote off nothing is stopped or scheduled.
		assertTrue(prefs().getBoolean("wasOffPeakSettingChanged", false));
		leave();
		assertNull(shadowOf(app()).getNextStoppedService());
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void untickedOffPeakHoursDoNotPauseGeoNote()
	{
		Settings settings = open(false);
		// Off-peak hours now run from an hour ago to two hours ahead.
		prefs().edit().putString("OffPeakHoursFrom", hoursFromNow(-60, 120)).commit();
		tap(settings, "OffPeakHours");
		leave();
		click(mainController.get(), R.id.GeoNoteLightbulbButton);
		assertNull(toast());
		// Switching on gives no toast and an alarm due at once.
		assertTrue(alarms().getNextScheduledAlarm().triggerAtTime <= SystemClock.elapsedRealtime());

		click(mainController.get(), R.id.GeoNoteLightbulbButton);
		settings = open(false);
		prefs().edit().putString("OffPeakHoursFrom", hoursFromNow(-60, 120)).commit();
		// A second tap flips the box back, so switching on now waits with a toast.
		tap(settings, "OffPeakHours");
		leave();
		click(mainController.get(), R.id.GeoNoteLightbulbButton);
		assertEquals("GeoNote is on, but waits until the off-peak hours end", toast());
	}
}
