package com.prilavo.geonote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Reschedules the location alarm after boot. This happens only when the "On" preference is set and
 * the GPS provider is enabled; otherwise nothing is scheduled.
 */
public class BootupReceiver extends BroadcastReceiver
{
	private SharedPreferences m_prefs;	
	private LocationManager m_locationManager;
	static final long MILLISECONDS_WAIT = 5000;

	public BootupReceiver()
	{

	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		m_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// get a handle on the alarmManager
		GeoNote.m_alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		if(intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
		{
			if(m_prefs.getBoolean("On", false)) // program enabled
			{
				if(m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				{
					// initialize/reset variables for the alarm manager
					String strOffPeakHours = GeoNote.offPeakHoursInForce(m_prefs);
					// The stored value must split into at least four colon-separated fields.
					// Fields 2 and 3 are read below as the hours and minutes of the start offset;
					// with the default "0:0:6:0" they are "6" and "0".
					String[] OffPeakHoursTimes = strOffPeakHours.split(":");

					// if its off peak hours, then offset by hours/min specified

					Calendar c = Calendar.getInstance();
					int nCurMinutes;

					// For example, 14:30 gives 14*60 + 30 = 870.
					nCurMinutes = ((c.get(Calendar.HOUR_OF_DAY) * 60) + c.get(Calendar.MINUTE)); // get minutes since the local day started

					boolean bIsSetDuringOffPeakHours = GeoNote.isBetweenTheseHours(nCurMinutes, strOffPeakHours);

					// stop any alarm that is already set
					GeoNote.stopAlarmManager();

					Intent alarmReceiverIntent = new Intent(context, AlarmReceiver.class);
					GeoNote.m_piAlarm = PendingIntent.getBroadcast(context, 0, alarmReceiverIntent, 0);

					// right after boot LocationService should wait longer to get a location
					LocationService.m_waitLongerToGetLocation = true;

					// set time to wake up periodically
					if(m_prefs.getBoolean("StayOnWhenAsleep", false))
					{
						// if off peak hour
						if(bIsSetDuringOffPeakHours)
						{
							// offset the next wake up time by the number of hours/minutes specified
							long startTime = SystemClock.elapsedRealtime() + GeoNote.getNumSecondsUntilTime(OffPeakHoursTimes[2] + ":" + OffPeakHoursTimes[3])*1000L;
							// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and
							// wakes the device. The interval is StayOnSeekBar minutes; the default
							// 5 gives 300000 ms.
							GeoNote.m_alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
									startTime,
									m_prefs.getInt("StayOnSeekBar", 5) * 60000,
									GeoNote.m_piAlarm);

						}
						else // peak hour, no need to offset
						{
							// The first wake-up comes MILLISECONDS_WAIT (5 seconds) after this
							// broadcast, then repeats at the chosen interval.
							GeoNote.m_alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
									SystemClock.elapsedRealtime() + MILLISECONDS_WAIT,
									m_prefs.getInt("StayOnSeekBar", 5) * 60000,
									GeoNote.m_piAlarm);
						}
					}
					else // no program stay on
					{		
						// if off peak hour
						if(bIsSetDuringOffPeakHours)
						{
							// offset the next wake up time by the number of hours/minutes specified
							long startTime = SystemClock.elapsedRealtime() + GeoNote.getNumSecondsUntilTime(OffPeakHoursTimes[2] + ":" + OffPeakHoursTimes[3])*1000L;
							// A one-shot alarm: it fires once and is not repeated by the alarm
							// manager.
							GeoNote.m_alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
									startTime,
									GeoNote.m_piAlarm);

						}
						else // peak hour, no need to offset
						{
							GeoNote.m_alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
									SystemClock.elapsedRealtime() + MILLISECONDS_WAIT,
									GeoNote.m_piAlarm);

						}
					}
				}
				else
				{
					Toast.makeText(context, R.string.GPS_And_GeoNote_Disabled, Toast.LENGTH_LONG).show();
				}
			}
		}
		else // received an unexpected intent
		{
			Log.e("GeoNote","Received unexpected intent: " + intent.toString());
		}
	}
}
