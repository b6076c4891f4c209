/*
 * Drives GeoNote's reminder path under Robolectric: turnOn stores a Home place and the Sample
 * note, picks the provider and switches GeoNote on, which schedules the alarm that fireAlarm then
 * fires. fireAlarm starts LocationService from the intent the alarm produced. fix feeds simulated
 * positions to the service's listeners, and the tests read the posted notifications, the wake
 * lock, the location listeners and the next alarm. The database, shared preferences, shadow alarm
 * and notification managers and the service's static wake lock carry state between these steps, so
 * turnOn must run before fireAlarm and settleAtHome before any leaving fixes. Further tests cover
 * the reminder screen, the boot broadcast and the time-interval helpers of GeoNote.
 */
package com.prilavo.geonote;

import static com.prilavo.geonote.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 13 to 15: the alarm and the location service, opening a reminder, and after boot. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest
{
	/**
	 * Every fix keeps this longitude, so its distance from Home is just its offset north.
	 */
	private static final double HOME_LAT = 51.5, HOME_LNG = -0.12;

	@Before
	public void setUp() throws Exception
	{
		// The wake lock is static: forget the one an earlier test made.
		Field lock = LocationService.class.getDeclaredField("wakeLock");
		// setAccessible lets the test write the field whatever its access; the null receiver works
		// because the field is static.
		lock.setAccessible(true);
		lock.set(null, null);
		// Without this grant the service could not ask the location manager for updates.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Both providers start enabled; tests that need one off turn it off later.
		providers(true, true);
	}

	private static LocationManager locations()
	{
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Every notification posted so far in the test, so counts add up across rounds.
	 */
	private static List<Notification> notifications()
	{
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static void waitSeconds(int seconds)
	{
		// Advances the main looper's clock, running delayed work that falls due within the span;
		// this is how rounds time out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static long minutesToNextAlarm()
	{
		// Integer division drops the part minute, so a wait of 59 min 58 s reads as 59; the tests
		// accept a range for that reason.
		return (alarms().peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime()) / 60000;
	}

	/** GeoNote turned on from its main screen, with Home placed and the Sample note set as given. */
	private static GeoNote turnOn(boolean gps, int leaving, int arriving, int oneTime, String interval)
	{
		GeoNote main = startMain();
		// The database is written directly, before GeoNote is switched on, so the service reads
		// these rows.
		DBAdapter db = new DBAdapter(main).open();
		db.updateLocation(1, "Home", HOME_LAT, HOME_LNG, "", 15);
		// The leaving, arriving and one-time flags go in as the caller gives them.
		db.updateNote(1, interval, "Sample note", 100, 100, leaving, arriving, oneTime);
		db.close();
		// Without GPS the test presses the provider button and confirms its dialog, so the service
		// uses the network provider.
		if (!gps)
		{
			click(main, R.id.GeoNote3GButton);
			clickDialog(DialogInterface.BUTTON_POSITIVE);
		}
		// Off-peak hours are set two to three hours ahead, so switching on does not fall inside
		// them; tests that want them move the window afterwards.
		prefs().edit().putString("OffPeakHoursFrom", hoursFromNow(120, 180)).commit();
		// Switching on schedules the alarm that fireAlarm takes as the first scheduled one.
		click(main, R.id.GeoNoteLightbulbButton);
		return main;
	}

	/** The alarm fires, and the service starts as Android starts it. */
	private static void fireAlarm()
	{
		// get(0) throws if nothing is scheduled, so GeoNote must already be on.
		alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
		idle();
		// Robolectric records the service start but does not run it, hence the service is built
		// and started by hand from the same intent.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
		idle();
	}

	/** A fix the given metres north of Home. */
	private static void fix(String provider, double metresNorth, float accuracy)
	{
		Location loc = new Location(provider);
		// One degree of latitude is about 111195 m, so 1000 m north adds about 0.009 degrees.
		loc.setLatitude(HOME_LAT + metresNorth / 111195.0);
		loc.setLongitude(HOME_LNG);
		loc.setAccuracy(accuracy);
		// Wall and elapsed times are set to now, so each fix reads as fresh.
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Only listeners registered for this provider receive the fix.
		shadowOf(locations()).simulateLocation(loc);
		idle();
	}

	/** The alarm fires, and the service's first round takes two accurate GPS fixes at Home. */
	private static void settleAtHome()
	{
		fireAlarm();
		fix(LocationManager.GPS_PROVIDER, 0, 10);
		fix(LocationManager.GPS_PROVIDER, 0, 10);
		// Thirty seconds of looper time pass before the caller's next fixes.
		waitSeconds(30);
	}

	/** Leaving Home by GPS: two accurate fixes at Home, then two a kilometre away. */
	private static Notification leaveHome()
	{
		turnOn(true, 1, 0, 0, "D:6:0:23:30");
		// These choices are checked in the posted notification.
		prefs().edit().putString("VibratePattern", "Long").putString("LEDColor", "Green").commit();
		settleAtHome();
		fix(LocationManager.GPS_PROVIDER, 1000, 10);
		// By GPS a single fix away from Home is not enough; the second one posts the note.
		assertTrue("one fix is not enough by GPS", notifications().isEmpty());
		fix(LocationManager.GPS_PROVIDER, 1000, 10);
		assertEquals(1, notifications().size());
		return notifications().get(0);
	}

	@Test
	public void theAlarmStartsTheServiceHoldingTheWakeLock()
	{
		turnOn(true, 1, 0, 0, "D:6:0:23:30");
		fireAlarm();
		// The wake lock is held from the alarm until the round ends.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Exactly one listener means the round registered once, on GPS.
		assertEquals(1, shadowOf(locations()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void leavingHomePostsTheNoteWithTheChosenVibrationAndLight()
	{
		Notification note = leaveHome();
		assertEquals("Sample note", note.tickerText.toString());
		// The "Long" pattern comes out as no delay then 600 ms of vibration.
		assertArrayEquals(new long[] {0, 600}, note.vibrate);
		assertEquals(Color.GREEN, note.ledARGB);
		// Sound is asked for through the default flags, not a chosen sound.
		assertTrue((note.defaults & Notification.DEFAULT_SOUND) != 0);
		// Posting the note ends the round and releases the wake lock.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void eachRoundJudgesByItsOwnBestFix()
	{
		turnOn(true, 1, 0, 0, "D:6:0:23:30");
		settleAtHome();
		// One very accurate fix, then the round ends without a second.
		fix(LocationManager.GPS_PROVIDER, 0, 5);
		// 150 seconds pass so the round ends with only the 5 m fix.
		waitSeconds(150);
		fix(LocationManager.GPS_PROVIDER, 1000, 30);
		fix(LocationManager.GPS_PROVIDER, 1000, 30);
		// Two 30 m fixes a kilometre away still post the note: the 5 m fix of the ended round does
		// not set the bar for this one.
		assertEquals(1, notifications().size());
	}

	@Test
	public void aOneTimeNoteLosesNoOtherNotesLeavingInTheSamePass()
	{
		turnOn(true, 1, 0, 1, "D:6:0:23:30");
		DBAdapter db = new DBAdapter(app()).open();
		// Work sits at the same spot as Home, so one move away leaves both places.
		db.updateLocation(2, "Work", HOME_LAT, HOME_LNG, "", 15);
		// The Work note is a leaving note but not one-time, linked to location 2.
		db.insertAssociation(2, db.insertNote("D:6:0:23:30", "Work note", 100, 100, 1, 0, 0));
		db.close();
		settleAtHome();
		fix(LocationManager.GPS_PROVIDER, 1000, 10);
		fix(LocationManager.GPS_PROVIDER, 1000, 10);
		// Both notes are posted, so handling the one-time note does not drop the other in the same
		// pass.
		assertEquals(2, notifications().size());
	}

	@Test
	public void tappingTheReminderOpensItsTextThenGeoNote() throws Exception
	{
		// Sending the notification's intent records the activity it starts.
		leaveHome().contentIntent.send();
		idle();
		Intent open = shadowOf(app()).getNextStartedActivity();
		// The reminder screen is built from the very intent the notification started.
		UserNotification reminder = Robolectric.buildActivity(UserNotification.class, open).setup().get();
		assertEquals("Sample note", ((TextView) reminder.findViewById(R.id.UserNotificationNoteText)).getText().toString());
		click(reminder, R.id.UserNotificationLaunchButton);
		assertEquals(GeoNote.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reminder.isFinishing());

		// A fresh reminder from the same intent checks the close button on its own.
		reminder = Robolectric.buildActivity(UserNotification.class, open).setup().get();
		click(reminder, R.id.UserNotificationCloseButton);
		assertTrue(reminder.isFinishing());
		// Closing finishes the screen and starts nothing.
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void networkTakesOneFixWithTheWideRadius()
	{
		turnOn(false, 1, 0, 0, "D:6:0:23:30");
		fireAlarm();
		fix(LocationManager.NETWORK_PROVIDER, 0, 500);
		// The first network fix at Home sets where the service starts from.
		waitSeconds(30);
		fix(LocationManager.NETWORK_PROVIDER, 1500, 500);
		// 1500 m is still inside the 2000 m network radius.
		assertTrue("inside the network radius of 2000 m", notifications().isEmpty());
		waitSeconds(30);
		fix(LocationManager.NETWORK_PROVIDER, 2500, 500);
		// At 2500 m a single network fix is enough to post the note.
		assertEquals(1, notifications().size());
	}

	@Test
	public void arrivingOneTimeNoteIsShownOnceThenSwitchedOff()
	{
		turnOn(true, 0, 1, 1, "D:6:0:23:30");
		fireAlarm();
		// Two accurate fixes a kilometre away set the start outside Home.
		fix(LocationManager.GPS_PROVIDER, 1000, 10);
		fix(LocationManager.GPS_PROVIDER, 1000, 10);
		waitSeconds(30);
		fix(LocationManager.GPS_PROVIDER, 0, 80);
		fix(LocationManager.GPS_PROVIDER, 0, 80);
		// Fixes with 80 m accuracy do not count as arriving.
		assertTrue("fixes of 80 m are not accurate", notifications().isEmpty());
		fix(LocationManager.GPS_PROVIDER, 0, 10);
		fix(LocationManager.GPS_PROVIDER, 0, 10);
		assertEquals(1, notifications().size());

		DBAdapter db = new DBAdapter(app()).open();
		Cursor flags = db.getNoteBooleans(1);
		// Columns 1 to 3 of the note's flags all read 0 after it is shown once.
		assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(flags.getInt(1), flags.getInt(2), flags.getInt(3)));
		flags.close();
		db.close();
	}

	@Test
	public void offPeakHoursStopTheServiceUntilTheyEnd()
	{
		turnOn(true, 1, 0, 0, "D:6:0:23:30");
		// A window that began 10 minutes ago and ends in 60 covers the moment the alarm fires.
		prefs().edit().putString("OffPeakHoursFrom", hoursFromNow(-10, 60)).commit();
		fireAlarm();
		// Inside off-peak hours no listener is registered and the wake lock is let go.
		assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		long wait = minutesToNextAlarm();
		// The next alarm falls when the window ends, read as 59 or 60 minutes after truncation.
		assertTrue(wait >= 59 && wait <= 60);

		// With the off-peak box unticked, the service looks for a fix at once.
		prefs().edit().putBoolean("OffPeakHours", false).commit();
		fireAlarm();
		assertEquals(1, shadowOf(locations()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void outsideEveryDisplayWindowTheServiceWaitsForTheNextOne()
	{
		String window = hoursFromNow(120, 180);
		// The note's interval is the same window two to three hours ahead.
		turnOn(true, 1, 0, 0, "E:" + window);
		settleAtHome();
		assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
		long wait = minutesToNextAlarm();
		// The range allows for the seconds hoursFromNow drops and the looper time already spent.
		assertTrue(wait >= 118 && wait <= 120);
	}

	@Test
	public void withoutAFixTheServiceWaitsAndTriesAgain()
	{
		turnOn(true, 1, 0, 0, "D:6:0:23:30");
		fireAlarm();
		// 90 seconds without a fix end the round: listeners removed, wake lock released.
		waitSeconds(90);
		assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		waitSeconds(120);
		// After 120 seconds more the service listens on GPS again.
		assertEquals(1, shadowOf(locations()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void aDisabledProviderPausesTheServiceWithAToast()
	{
		turnOn(true, 1, 0, 0, "D:6:0:23:30");
		fireAlarm();
		// GPS goes off in the middle of a round.
		providers(false, true);
		idle();
		assertEquals("Location provider disabled: GeoNote pauses", toast());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void bootRearmsTheAlarmWhenOnWithGpsOrSaysGpsIsDisabled()
	{
		turnOn(true, 1, 0, 0, "D:6:0:23:30");
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// The boot's alarm replaces the one turning on armed: it first fires 5 s after boot.
		assertEquals(1, alarms().getScheduledAlarms().size());
		ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// Elapsed time has not moved since the broadcast, so the first trigger is exactly 5000 ms
		// ahead.
		assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.triggerAtTime);
		// The alarm repeats every five minutes.
		assertEquals(5 * 60000L, alarm.interval);
		// The alarm's pending intent targets AlarmReceiver.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Inside the off-peak hours it first fires when they end, unless their box is unticked.
		prefs().edit().putString("OffPeakHoursFrom", hoursFromNow(-10, 60)).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// Truncated minutes again, so 59 is the least the end of the window can read.
		assertTrue(minutesToNextAlarm() >= 59);
		prefs().edit().putBoolean("OffPeakHours", false).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// With the box unticked the alarm is back to five seconds after boot.
		assertEquals(SystemClock.elapsedRealtime() + 5000, alarms().getNextScheduledAlarm().triggerAtTime);

		// With GPS off, the boot broadcast only shows a toast.
		providers(false, true);
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals("GPS is disabled, so GeoNote was not started", toast());
	}

	@Test
	public void timeIntervalRules()
	{
		// Start inclusive, end exclusive; a window past midnight wraps; from == to is empty.
		assertTrue(GeoNote.isBetweenTheseHours(0, "0:0:6:0"));
		// 360 minutes is 6:00, the end of the window, so it is outside.
		assertFalse(GeoNote.isBetweenTheseHours(360, "0:0:6:0"));
		// 100 minutes is 1:40, inside a window running from 23:45 past midnight to 3:22.
		assertTrue(GeoNote.isBetweenTheseHours(100, "23:45:3:22"));
		// 600 minutes is 10:00, outside that window.
		assertFalse(GeoNote.isBetweenTheseHours(600, "23:45:3:22"));
		assertFalse(GeoNote.isBetweenTheseHours(300, "5:0:5:0"));
		// A malformed interval reads as not inside.
		assertFalse(GeoNote.isBetweenTheseHours(300, "bad"));

		assertTrue(GeoNote.doTimeIntervalsOverlap("1:30:5:0", "0:0:6:0"));
		assertFalse(GeoNote.doTimeIntervalsOverlap("1:0:2:0", "2:0:3:0"));
		// 1:00 to 3:00 and 23:00 to 2:00 share 1:00 to 2:00.
		assertTrue(GeoNote.doTimeIntervalsOverlap("1:0:3:0", "23:0:2:0"));
		assertTrue(GeoNote.doTimeIntervalsOverlap("22:0:2:0", "23:0:1:0"));
		// 7:00 to 8:00 lies wholly in the gap of 6:00 to 22:00.
		assertFalse(GeoNote.doTimeIntervalsOverlap("7:0:8:0", "22:0:6:0"));
		// A single minute mark overlaps only an interval that holds it, in either place.
		assertFalse(GeoNote.doTimeIntervalsOverlap("12:0:12:0", "22:0:2:0"));
		assertFalse(GeoNote.doTimeIntervalsOverlap("22:0:2:0", "12:0:12:0"));
		assertTrue(GeoNote.doTimeIntervalsOverlap("1:0:1:0", "22:0:2:0"));
		assertFalse(GeoNote.doTimeIntervalsOverlap("5:0:5:0", "1:0:3:0"));
		assertFalse(GeoNote.doTimeIntervalsOverlap("1:0:3:0", "5:0:5:0"));
		assertTrue(GeoNote.doTimeIntervalsOverlap("2:0:2:0", "1:0:3:0"));

		// The next window to start after now, and the seconds until a time of day.
		String soon = hoursFromNow(60, 90), later = hoursFromNow(180, 200);
		// The expected value is the hour and minute of soon's start, cut before its second colon.
		assertEquals(soon.substring(0, soon.indexOf(':', soon.indexOf(':') + 1)),
				GeoNote.getNextNoteStartTime(new ArrayList<String>(Arrays.asList(later, soon))));
		// An empty list gives an empty string.
		assertEquals("", GeoNote.getNextNoteStartTime(new ArrayList<String>()));
		String inAnHour = hoursFromNow(60, 60);
		long seconds = GeoNote.getNumSecondsUntilTime(inAnHour);
		// hoursFromNow drops seconds, so the count can fall up to a minute short; the range allows
		// two.
		assertTrue(seconds > 3480 && seconds <= 3600);
		String aMinuteAgo = hoursFromNow(-1, -1);
		// A time one minute past counts to tomorrow, about 86340 seconds.
		assertTrue(GeoNote.getNumSecondsUntilTime(aMinuteAgo) > 86000);
	}
}
