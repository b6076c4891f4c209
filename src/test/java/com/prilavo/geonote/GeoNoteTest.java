/*
 * Checks the main screen's jobs: first-run data and default preferences, turning tracking on and
 * off with its alarm and service, the GPS or network choice, the delay inside off-peak hours, the
 * About and Buy menus and the Back message. State is read from shared preferences, the alarm
 * manager shadow, toasts, dialogs, and the buttons' text and background resources.
 */
package com.prilavo.geonote;

import static com.prilavo.geonote.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's jobs: first run, on and off, GPS or Network, About, Buy and Back. */
@RunWith(RobolectricTestRunner.class)
public class GeoNoteTest
{
	/**
	 * The drawable resource a view's background was built from. Comparing it with R.drawable ids
	 * tells a lit button from a plain one.
	 */
	private static int background(GeoNote main, int id)
	{
		return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static String onOffText(GeoNote main)
	{
		return ((Button) main.findViewById(R.id.EnableGeoNoteButton)).getText().toString();
	}

	@Test
	public void firstRunListsHomeAndWorkAndWelcomesOnce()
	{
		GeoNote main = startMain();
		AlertDialog welcome = dialog();
		assertEquals("Welcome to GeoNote", shadowOf(welcome).getTitle().toString());
		assertTrue(welcome.isShowing());

		ListView list = main.findViewById(R.id.ListView01);
		assertEquals(2, list.getAdapter().getCount());
		// Home holds the sample note, which is active; Work starts empty.
		assertEquals("Home / (1 Note, 1 Active)", row(list, 0, R.id.rowTopLocationLabel, R.id.rowBottomLocationLabel));
		assertEquals("Work / (0 Notes)", row(list, 1, R.id.rowTopLocationLabel, R.id.rowBottomLocationLabel));
		// The first run also stores default preferences, including the off-peak start.
		assertEquals("0:0:6:0", prefs().getString("OffPeakHoursFrom", null));
		assertEquals("100", prefs().getString("DefaultOutgoingRadius", null));
		assertEquals(5, prefs().getInt("StayOnSeekBar", 0));

		// A second start shows no welcome and stores no second Home and Work.
		ShadowAlertDialog.reset();
		// Starts again over the same stored data.
		GeoNote again = startMain();
		assertNull(dialog());
		assertEquals(2, ((ListView) again.findViewById(R.id.ListView01)).getAdapter().getCount());
	}

	@Test
	public void onArmsTheAlarmAndOffCancelsItAndStopsTheService()
	{
		providers(true, true);
		GeoNote main = startMain();
		// Moves the off-peak hours to 120–180 minutes ahead so that turning on is not delayed.
		prefs().edit().putString("OffPeakHoursFrom", hoursFromNow(120, 180)).commit();

		click(main, R.id.GeoNoteLightbulbButton);
		assertTrue(prefs().getBoolean("On", false));
		assertEquals("GeoNote is On (GPS)", onOffText(main));
		assertEquals(R.drawable.geonote_yellow_button, background(main, R.id.GeoNoteLightbulbButton));
		// Turning on arms an alarm whose pending intent targets AlarmReceiver.
		ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		click(main, R.id.EnableGeoNoteButton);
		assertFalse(prefs().getBoolean("On", true));
		assertEquals("GeoNote is Off", onOffText(main));
		assertEquals(R.drawable.editnote_button, background(main, R.id.GeoNoteLightbulbButton));
		// Off cancels the alarm and asks LocationService to stop.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		Intent stopped = shadowOf(app()).getNextStoppedService();
		assertEquals(LocationService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void withNoProviderGeoNoteStaysOff()
	{
		// Neither GPS nor network is enabled.
		providers(false, false);
		GeoNote main = startMain();
		click(main, R.id.GeoNoteLightbulbButton);
		assertEquals("No location provider is enabled: GeoNote stays off", toast());
		assertFalse(prefs().getBoolean("On", false));
		assertEquals("GeoNote is Off", onOffText(main));
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void onDuringOffPeakHoursWaitsForTheirEnd()
	{
		providers(true, true);
		GeoNote main = startMain();
		// The off-peak hours began 60 minutes ago and end 120 minutes from now.
		prefs().edit().putString("OffPeakHoursFrom", hoursFromNow(-60, 120)).commit();
		click(main, R.id.GeoNoteLightbulbButton);
		assertTrue(prefs().getBoolean("On", false));
		assertEquals("GeoNote is on, but waits until the off-peak hours end", toast());
		// The first alarm comes when the off-peak hours end, about two hours on.
		long wait = alarms().getNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
		// The wait must lie between 6,600,000 and 7,200,000 ms, just under the 120 minutes still
		// left.
		assertTrue(wait > 110 * 60000L && wait <= 120 * 60000L);
	}

	@Test
	public void choosingNetworkThenGpsIsStoredLitAndShown()
	{
		providers(true, true);
		GeoNote main = startMain();
		click(main, R.id.GeoNoteLightbulbButton);

		// The 3G button chooses network once the GPS vs Network explanation is confirmed.
		click(main, R.id.GeoNote3GButton);
		assertEquals("GPS vs Network", shadowOf(dialog()).getTitle().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(prefs().getBoolean("GPSSelected", true));
		assertEquals("GeoNote is On (Network)", onOffText(main));
		// The chosen provider's button is lit and the other is plain.
		assertEquals(R.drawable.geonote_yellow_button, background(main, R.id.GeoNote3GButton));
		assertEquals(R.drawable.editnote_button, background(main, R.id.GeoNoteGPSButton));

		// Ticking "don't show again" hides the dialog from then on.
		click(main, R.id.GeoNoteGPSButton);
		((CheckBox) dialog().findViewById(R.id.GPSvsNetworkDoNotDisplayCheckbox)).setChecked(true);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("GPSSelected", false));
		assertEquals("GeoNote is On (GPS)", onOffText(main));
		assertFalse(prefs().getBoolean("showGPSvsNetworkMessageDialog", true));

		ShadowAlertDialog.reset();
		// With network now disabled, picking it is refused without the dialog, since its box was
		// ticked, and GPS stays chosen.
		providers(true, false);
		click(main, R.id.GeoNote3GButton);
		assertNull(dialog());
		assertEquals("Network location is disabled", toast());
		assertTrue(prefs().getBoolean("GPSSelected", false));
	}

	@Test
	public void aboutOpensAndOkClosesIt()
	{
		GeoNote main = startMain();
		shadowOf(main).clickMenuItem(R.id.GeoNoteMenuAboutButton);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutScreen.class.getName(), about.getComponent().getClassName());
		AboutScreen screen = Robolectric.buildActivity(AboutScreen.class, about).setup().get();
		click(screen, R.id.AboutOKButton);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void buyOpensTheStoreListingFromEachScreensMenu()
	{
		GeoNote main = startMain();
		shadowOf(main).clickMenuItem(R.id.GeoNoteMenuBuyButton);
		// NEW_LOCATION_ID and NEW_NOTE_ID open empty editors, each with its own Buy menu item.
		EditLocation location = Robolectric.buildActivity(EditLocation.class,
				new Intent().putExtra("LocationID", GeoNote.NEW_LOCATION_ID)).setup().get();
		shadowOf(location).clickMenuItem(R.id.EditLocationMenuBuyButton);
		EditNote note = Robolectric.buildActivity(EditNote.class,
				new Intent().putExtra("NoteID", EditNote.NEW_NOTE_ID)).setup().get();
		shadowOf(note).clickMenuItem(R.id.EditNoteMenuBuyButton);

		for (Activity screen : new Activity[] {main, location, note})
		{
			// Each screen started its own store intent, read back from that same screen.
			Intent store = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=com.prilavo.geonotepro", store.getDataString());
		}
	}

	@Test
	public void backTellsWhetherGeoNoteStaysOnOrOff()
	{
		providers(true, true);
		GeoNote main = startMain();
		// Back while GeoNote is off.
		back(main);
		assertEquals("GeoNote stays off", toast());
		assertTrue(main.isFinishing());

		main = startMain();
		// Moves the off-peak hours ahead so that On takes effect at once.
		prefs().edit().putString("OffPeakHoursFrom", hoursFromNow(120, 180)).commit();
		click(main, R.id.GeoNoteLightbulbButton);
		back(main);
		assertEquals("GeoNote stays on", toast());
	}
}
