package com.prilavo.geonote;

import static com.prilavo.geonote.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;

/** Jobs 13 to 15: the alarm and the location service, a reminder, and after boot. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest
{
	@Before
	public void forgetTheLastTestsWakeLock() throws Exception
	{
		Field lock = LocationService.class.getDeclaredField("wakeLock");
		lock.setAccessible(true);
		lock.set(null, null);
	}

	private static GeoNote turnOn()
	{
		providers(true, true);
		GeoNote main = startMain();
		prefs().edit().putString("OffPeakHoursFrom", hoursFromNow(120, 180)).commit();
		click(main, R.id.GeoNoteLightbulbButton);
		return main;
	}

	@Test
	public void theAlarmStartsTheServiceHoldingTheWakeLock()
	{
		turnOn();
		alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
		idle();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
	}
}
