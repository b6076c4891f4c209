/*
 * Runs as a sticky background service that tracks the device position and raises a notification
 * when the user leaves or arrives at stored places that carry notes. A Handler timer re-posts
 * itself, normally every 30 seconds, and calls timesUp. timesUp either closes down until an alarm
 * restarts the service (during off-peak hours, or outside every note's time window) or requests
 * updates from the selected GPS or network provider. onLocationChanged accepts fixes that meet the
 * accuracy rules and stops the updates. On the first fix fillObjects loads places and notes from
 * the database; on later fixes newAccurateLocationReceived compares the position with them.
 * Timeout flags back the timer off to two minutes, and the process-wide partial wake lock is
 * released after a position check and whenever the service backs off or stops seeking a fix.
 */
package com.prilavo.geonote;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class LocationService extends Service implements LocationListener 
{
	/**
	 * Static, so it is shared by the service and any static caller of acquireStaticLock; it is
	 * created lazily by getLock.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	/**
	 * Public and static; when true, the timer's next run makes the following gap 90 seconds
	 * instead of 30, then clears the flag, so it lengthens one gap only.
	 */
	public static boolean m_waitLongerToGetLocation;
	/**
	 * Set by closeUpShop and reset in onCreate; onStartCommand reads it to decide whether the note
	 * lists must be rebuilt.
	 */
	public static boolean m_shopIsClosed;
	/**
	 * True when every enabled note carries a time interval; fillObjects sets it, and timesUp then
	 * closes down whenever no interval covers the current time.
	 */
	public static boolean m_allNotesHaveTimeIntervals;

	private short m_prevSelectedLocationService;
	private LocationManager m_lm;
	private DBAdapter m_db;
	private double m_curLatitude;
	private double m_curLongitude;
	/**
	 * Starts each window at MIN_REQUIRED_GPS_ACCURACY, so only a fix better than 50 meters
	 * replaces the stored coordinates.
	 */
	private float m_bestGPSAccuracy;
	/**
	 * Counts accurate GPS fixes within one request window; a byte is enough because it resets at
	 * MIN_NUM_ACCURATE_LOCATIONS.
	 */
	private byte m_onLocationChangedAccurateCount;
	/**
	 * Decides whether an accurate fix rebuilds the lists with fillObjects or is checked against
	 * them; it is true after creation, a provider switch or closeUpShop.
	 */
	private boolean m_isFirstLocationFix;
	/**
	 * Both found flags are cleared just before each request and set by onLocationChanged; the
	 * timeout checks read them at the next tick.
	 */
	private boolean m_foundALocation;
	private boolean m_foundAnAccurateLocation;
	private boolean m_isTimedOut;
	private boolean m_isTimedOutBadCoverage;
	/**
	 * One entry per stored place, each holding its notes with their in/out states; only
	 * fillObjects replaces it.
	 */
	private ArrayList<SingleLocation> m_locations;
	/**
	 * Intervals of enabled notes with their first two characters removed, handed to GeoNote to
	 * test the current time or find the next start.
	 */
	private ArrayList<String> m_noteEnabledTimeIntervals;
	private Runnable m_timer;
	private Handler m_handler;
	private NotificationManager m_nm;
	private RemoteViews m_contentView;
	private SharedPreferences m_prefs;

	/**
	 * Accuracies are in meters and speed is in meters per second, as reported by Location.
	 */
	final static byte MIN_NUM_ACCURATE_LOCATIONS = 2;
	final static byte MIN_REQUIRED_GPS_ACCURACY = 50;
	final static short MIN_REQUIRED_NETWORK_ACCURACY = 2000;
	final static short MIN_REQUIRED_SPEED_ACCURACY = 130;
	final static byte MIN_SPEED_TOLERANCE = 5;
	final static long MIN_MILLISECONDS_CHECK_LOCATION = 30000;
	/**
	 * 30000 ms times 3 gives 90000 ms; the two retry delays below are 30000 times 4, which is
	 * 120000 ms each.
	 */
	final static long MILLISECONDS_WAIT_LONGER = MIN_MILLISECONDS_CHECK_LOCATION *3;
	final static long MILLISECONDS_TRY_AGAIN_NO_COVERAGE = MIN_MILLISECONDS_CHECK_LOCATION *4;
	final static long MILLISECONDS_TRY_AGAIN_BAD_COVERAGE = MIN_MILLISECONDS_CHECK_LOCATION *4;

	public static void acquireStaticLock(Context context) 
	{
		// Callers take the lock before starting the service; the service releases it once a check
		// ends.
		getLock(context).acquire();
	}

	private synchronized static PowerManager.WakeLock getLock(Context context) 
	{
		if (wakeLock == null) 
		{
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.prilavo.GeoNote.LocationService.Static");
			// Without reference counting, one release drops the lock however many times acquire
			// ran.
			wakeLock.setReferenceCounted(false);
		}
		return (wakeLock);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		m_handler = new Handler();
		m_db = new DBAdapter(this);
		m_nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		m_lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		m_contentView = new RemoteViews(getPackageName(), R.layout.custom_notification_layout);
		m_contentView.setImageViewResource(R.id.CustomNotificationImage, R.drawable.launcher_icon);

		m_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Both flags start true, so the first start command may call fillObjects once and always
		// restarts the timer.
		SharedPreferences.Editor edit = m_prefs.edit();
		edit.putBoolean("callFillObjects", true);
		edit.putBoolean("resetCallbacks", true);
		edit.commit();

		m_bestGPSAccuracy = MIN_REQUIRED_GPS_ACCURACY;
		m_onLocationChangedAccurateCount = 0;
		m_isFirstLocationFix = true;

		// The runnable re-posts itself before calling timesUp, so the cycle continues even when
		// timesUp returns early. Methods that change the delay call removeCallbacks first, which
		// replaces this pending post.
		m_timer = new Runnable() 
		{
			public void run() 
			{
				// The first run after creation or closeUpShop waits 90000 ms before the next tick;
				// every later run waits 30000 ms.
				if (m_waitLongerToGetLocation)
				{
					m_waitLongerToGetLocation = false;
					m_handler.postDelayed(this, MILLISECONDS_WAIT_LONGER);
				}
				else
				{
					m_handler.postDelayed(this, MIN_MILLISECONDS_CHECK_LOCATION);
				}

				timesUp();
			}
		};

		// Starting both found flags as true keeps the first tick from counting as a timeout before
		// any request was made.
		m_waitLongerToGetLocation = true;
		m_foundALocation = true;
		m_foundAnAccurateLocation = true;
		m_isTimedOut = false;
		m_isTimedOutBadCoverage = false;
		m_allNotesHaveTimeIntervals = false;
		m_shopIsClosed = false;
		// Remembering the service chosen at creation lets timesUp detect a later switch and treat
		// it as a fresh start.
		m_prevSelectedLocationService = GeoNote.m_selectedLocationService;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		SharedPreferences.Editor edit = m_prefs.edit();

		// On a fresh start the first accurate fix builds the lists with a real position. Otherwise
		// they are rebuilt here: after a fix already exists, after closeUpShop, or when
		// EditLocation forces it.
		if (!m_isFirstLocationFix || m_shopIsClosed || EditLocation.m_forceFillObject)
		{
			EditLocation.m_forceFillObject = false;
			// The preference allows one rebuild and is then cleared, so repeated start commands
			// skip it until it is set true again.
			if (m_prefs.getBoolean("callFillObjects", true))
			{
				edit.putBoolean("callFillObjects", false);
				edit.commit();

				fillObjects();
			}
		}

		// True drops any pending tick and runs one at once; false skips the restart this time and
		// re-arms the flag, so the next start command restarts the timer.
		if (m_prefs.getBoolean("resetCallbacks", true))
		{
			m_handler.removeCallbacks(m_timer);
			m_handler.postDelayed(m_timer, 0);
		}
		else
		{
			edit.putBoolean("resetCallbacks", true);
			edit.commit();
		}

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}



	@Override
	public void onDestroy() 
	{
		// Cancels any pending restart alarm, so a destroyed service is not woken again by
		// closeUpShop's schedule.
		GeoNote.stopAlarmManager();

		m_handler.removeCallbacks(m_timer);
		m_handler = null;
		m_timer = null;

		// Unregistering the listener stops provider callbacks into a service that is going away.
		m_lm.removeUpdates(this);
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();

		m_db = null;
		m_locations = null;
		m_noteEnabledTimeIntervals = null;
		m_contentView = null;

		super.onDestroy();
	}



	private void timesUp() 
	{
		// The string from GeoNote feeds both the off-peak test and, split on colons, the restart
		// time.
		String offPeakHours = GeoNote.offPeakHoursInForce(m_prefs);

		Calendar cal = Calendar.getInstance();  
		// Minutes since midnight; at 14:30 this gives 14*60+30 = 870.
		int curMinute = cal.get(Calendar.HOUR_OF_DAY) * 60;
		curMinute += cal.get(Calendar.MINUTE);
		if(GeoNote.isBetweenTheseHours(curMinute, offPeakHours))
		{
			// The third and fourth colon-separated fields are rejoined as the restart time, so
			// "a:b:c:d" gives "c:d".
			String[] offHours = offPeakHours.split(":");
			closeUpShop(offHours[2] + ":" + offHours[3]);
		}
		else
		{
			// When every enabled note has an interval and none covers now, nothing could fire, so
			// the service sleeps until the next note start.
			if (m_allNotesHaveTimeIntervals && !GeoNote.isDuringAnyInterval(m_noteEnabledTimeIntervals))
				closeUpShop(GeoNote.getNextNoteStartTime(m_noteEnabledTimeIntervals));
			else
			{
				// Only the selected provider counts; with it disabled or no service selected, no
				// request is made.
				if (  (GeoNote.m_selectedLocationService == GeoNote.GPS_LOCATION_SERVICE && m_lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) ||
					  (GeoNote.m_selectedLocationService == GeoNote.NETWORK_LOCATION_SERVICE && m_lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) )
				{
					if (m_prevSelectedLocationService != GeoNote.m_selectedLocationService)
					{
						m_isFirstLocationFix = true;// If the user changes the selected location service then track this as the user starting the app
						m_prevSelectedLocationService = GeoNote.m_selectedLocationService;
					}

					// The count and the best accuracy restart every tick, so the required
					// accurate fixes must arrive within one request window.
					m_onLocationChangedAccurateCount = 0;
					m_bestGPSAccuracy = MIN_REQUIRED_GPS_ACCURACY;
					checkForTimeOut();
					// Example of a back-off: a tick finds no fix since the last one,
					// checkForTimeOut sets m_isTimedOut and posts the next tick at 120000 ms. On
					// that tick checkForTimeOut clears it and sets the bad-coverage flag, which
					// checkForTimeOutBadCoverage then clears, so the request proceeds without a
					// second back-off.
					if (! m_isTimedOut)
					{
						checkForTimeOutBadCoverage();
						if (! m_isTimedOutBadCoverage)
						{
							m_foundALocation = false;
							m_foundAnAccurateLocation = false;
							// Removing first keeps the listener registered once; minimum time and
							// distance of 0 ask for every fix.
							m_lm.removeUpdates(this);
							if (GeoNote.m_selectedLocationService == GeoNote.GPS_LOCATION_SERVICE)
								m_lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
							else if (GeoNote.m_selectedLocationService == GeoNote.NETWORK_LOCATION_SERVICE)
								m_lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
						}
					}
				}
				else
				{
					// No request this tick. The timer has already re-posted itself, so the
					// provider is checked again in 30 seconds.
					if (wakeLock != null && wakeLock.isHeld())
						wakeLock.release();
				}
			}
		}
	}



	private void closeUpShop(String timeInFutureToStartAgain)
	{
		// Stops the fix requests and the timer; only the alarm set below can start the cycle
		// again.
		m_lm.removeUpdates(this);
		m_handler.removeCallbacks(m_timer);
		// Restores the start-up state, so the restarted service waits 90 seconds after its first
		// tick and rebuilds the lists on its first accurate fix.
		m_waitLongerToGetLocation = true;
		m_isFirstLocationFix = true;
		m_shopIsClosed = true;
		GeoNote.stopAlarmManager();

		Intent intent = new Intent(this, AlarmReceiver.class);
		// The alarm broadcasts to AlarmReceiver; GeoNote keeps the intent and manager so
		// stopAlarmManager can cancel them.
		GeoNote.m_piAlarm = PendingIntent.getBroadcast(this, 0, intent, 0);
		GeoNote.m_alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// An empty restart time sets no alarm, so the service stays idle until another start
		// command arrives.
		if (timeInFutureToStartAgain.length() > 0)
		{
			long secondsUntilTimeInFuture = GeoNote.getNumSecondsUntilTime(timeInFutureToStartAgain);
			// Example: a restart 1800 seconds away gives 1800000 ms added to elapsed real time.
			long timeInFutureToStartAgainInMillis = secondsUntilTimeInFuture*1000;

			// With StayOnWhenAsleep the alarm repeats every StayOnSeekBar minutes; the default of
			// 5 gives 300000 ms.
			if (m_prefs.getBoolean("StayOnWhenAsleep", false))
				GeoNote.m_alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeInFutureToStartAgainInMillis, 
						60000*m_prefs.getInt("StayOnSeekBar", 5), GeoNote.m_piAlarm);
					else							
						GeoNote.m_alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeInFutureToStartAgainInMillis, GeoNote.m_piAlarm);			
		}

		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}



	@Override
	public void onLocationChanged(Location loc) 
	{
		// Any fix, accurate or not, stops the no-coverage timeout at the next tick.
		m_foundALocation = true;
		float curLocationAccuracy = loc.getAccuracy();

		if (GeoNote.m_selectedLocationService == GeoNote.GPS_LOCATION_SERVICE)
		{
			// A fix counts if it is better than 50 m, or if the device moves faster than 5 m/s and
			// it is better than 130 m. For example, accuracy 80 at speed 10 counts, but accuracy
			// 80 at speed 3 does not.
			if (curLocationAccuracy < MIN_REQUIRED_GPS_ACCURACY || (loc.getSpeed() > MIN_SPEED_TOLERANCE && curLocationAccuracy < MIN_REQUIRED_SPEED_ACCURACY) )
			{
				m_onLocationChangedAccurateCount++;
				// The stored position comes from the most accurate fix in the window, not the
				// latest.
				if (curLocationAccuracy < m_bestGPSAccuracy)
				{
					// Capture the best accuracy along with the MIN_NUM_ACCURATE_LOCATIONS multiple locations
					m_bestGPSAccuracy = curLocationAccuracy;
					m_curLatitude = loc.getLatitude();
					m_curLongitude = loc.getLongitude();
				}

				// Require MIN_NUM_ACCURATE_LOCATIONS multiple accurate locations specified above since the the first location is not always accurate
				if (m_onLocationChangedAccurateCount >= MIN_NUM_ACCURATE_LOCATIONS)
				{
					// Success ends this request window; the timer is pushed a full 30 seconds from
					// now, and the count and best accuracy are reset for the next window.
					m_lm.removeUpdates(this);
					m_handler.removeCallbacks(m_timer);
					m_handler.postDelayed(m_timer, MIN_MILLISECONDS_CHECK_LOCATION);

					m_onLocationChangedAccurateCount = 0;
					m_foundAnAccurateLocation = true;
					m_bestGPSAccuracy = MIN_REQUIRED_GPS_ACCURACY;

					// The first fix builds the lists with this position, so the in/out states
					// start from it and no note fires on that fix.
					if (m_isFirstLocationFix)
					{
						m_isFirstLocationFix = false;
						fillObjects();
					}
					else
						newAccurateLocationReceived();
				}
			}
		}
		else if (GeoNote.m_selectedLocationService == GeoNote.NETWORK_LOCATION_SERVICE && curLocationAccuracy < MIN_REQUIRED_NETWORK_ACCURACY)
		{
			// In network only mode we don't need to wait for multiple accurate locations
			m_curLatitude = loc.getLatitude();
			m_curLongitude = loc.getLongitude();

			// One network fix better than 2000 m is enough; it ends the window the same way as the
			// GPS path.
			m_lm.removeUpdates(this);
			m_handler.removeCallbacks(m_timer);
			m_handler.postDelayed(m_timer, MIN_MILLISECONDS_CHECK_LOCATION);
			m_foundAnAccurateLocation = true;

			if (m_isFirstLocationFix)
			{
				m_isFirstLocationFix = false;
				fillObjects();
			}
			else
				newAccurateLocationReceived();
		}
	}



	private void fillObjects()
	{
		// Rebuild the location and note lists from the database
		m_locations = null;
		// Fresh lists replace the old ones, so notes deleted from the database disappear and every
		// in/out state is rebuilt.
		m_locations = new ArrayList<SingleLocation>();
		m_noteEnabledTimeIntervals = null;
		m_noteEnabledTimeIntervals = new ArrayList<String>();
		m_allNotesHaveTimeIntervals = true;

		SingleLocation tempLoc;
		SingleNote tempNote;
		Cursor locations, noteIDs, note;
		// distanceBetween writes meters into element 0; -1 stays if there is no current position
		// yet.
		float[] distanceToCurLoc = new float[1];
		distanceToCurLoc[0] = -1;// -1 means location not found yet
		String curTimeInterval;

		m_db.open();

		locations = m_db.getAllLocations();
		if (locations.moveToFirst()) // false if there is no data
		{
			do 
			{
				tempLoc = new SingleLocation();
				// Columns 0 to 3 and 5 of the location row give the id, name, coordinates and
				// stored accuracy.
				tempLoc.id = locations.getInt(0);
				tempLoc.name = locations.getString(1);
				tempLoc.latitude = locations.getDouble(2);
				tempLoc.longitude = locations.getDouble(3);
				tempLoc.accuracy = locations.getInt(5);
				// Caps the stored accuracy at 25 m, which limits the padding
				// newAccurateLocationReceived adds to small radii.
				if (tempLoc.accuracy > 25)
					tempLoc.accuracy = 25;
				tempLoc.notes = new ArrayList<SingleNote>();

				// A coordinate of exactly 0 counts as no position, as after creation, so the
				// distance is not computed.
				if (m_curLatitude != 0 && m_curLongitude != 0)
					Location.distanceBetween(m_curLatitude, m_curLongitude, tempLoc.latitude, tempLoc.longitude, distanceToCurLoc);

				noteIDs = m_db.getAssociatedNotes(tempLoc.id);		
				if (noteIDs.moveToFirst()) // false if there is no data
				{
					do 
					{
						tempNote = new SingleNote();
						note = m_db.getNote(noteIDs.getInt(1));// getAssociatedNote table, [0]=row. [1]=Note_ID
						tempNote.rowId = note.getInt(0);
						tempNote.timeInterval = note.getString(1);
						tempNote.text = note.getString(2);
						// With no service selected the stored radii are used too. Network mode uses
						// MIN_REQUIRED_NETWORK_ACCURACY for both radii.
						if (     GeoNote.m_selectedLocationService == GeoNote.GPS_LOCATION_SERVICE || 
								(GeoNote.m_selectedLocationService == GeoNote.NO_LOCATION_SERVICE))
						{
							tempNote.incomingRadius = note.getInt(3);
							tempNote.outgoingRadius = note.getInt(4);
						}
						else if (GeoNote.m_selectedLocationService == GeoNote.NETWORK_LOCATION_SERVICE)// Wifi and cell tower triangulation
						{
							tempNote.incomingRadius = MIN_REQUIRED_NETWORK_ACCURACY;
							tempNote.outgoingRadius = MIN_REQUIRED_NETWORK_ACCURACY;
						}
						tempNote.isLeavingChecked = note.getInt(5);
						tempNote.isArrivingChecked = note.getInt(6);
						tempNote.isOneTimeChecked = note.getInt(7);
						note.close();

						// Assume the user starts inside the outgoing radius and outside the incoming radius,
						// unless the current location says otherwise
						tempNote.previouslyInsideOutgoingRadius = true;
						tempNote.previouslyOutsideIncomingRadius = true;
						// Example: a note 30 m away with incoming radius 100 starts inside, so
						// arriving does not fire until the user leaves and returns.
						if (distanceToCurLoc[0] != -1 && distanceToCurLoc[0] < tempNote.incomingRadius)
							tempNote.previouslyOutsideIncomingRadius = false;
						// A -1 distance never exceeds a radius, so without a position the note
						// starts inside the outgoing radius.
						if (distanceToCurLoc[0] > tempNote.outgoingRadius)
							tempNote.previouslyInsideOutgoingRadius = false;

						tempLoc.notes.add(tempNote);

						// Only notes with leaving or arriving enabled affect the interval flag.
						// One such note with a null, empty or 'D'-prefixed interval clears
						// m_allNotesHaveTimeIntervals.
						if (1 == tempNote.isLeavingChecked || 1 == tempNote.isArrivingChecked)
						{
							curTimeInterval = tempNote.timeInterval;
							if (curTimeInterval == null || curTimeInterval.length() < 1 ||  curTimeInterval.charAt(0) == 'D')
								m_allNotesHaveTimeIntervals = false;
							else
								m_noteEnabledTimeIntervals.add(tempNote.timeInterval.substring(2));// strip the two-character prefix
						}
					} while (noteIDs.moveToNext());
				}// end of (noteIDs.moveToFirst())

				// Each per-location cursor is closed before the next place is read; the note
				// cursor is closed inside the loop.
				noteIDs.close();

				m_locations.add(tempLoc);
			} 
			while (locations.moveToNext());
		}// end of (locations.moveToFirst())

		locations.close();

		m_db.close();
	}// end of fillObjects()



	private void newAccurateLocationReceived()
	{
		// Iterate through the lists and find out if the user has left or arrived at destinations
		float[] curDistance = new float[1];
		curDistance[0] = -1;// -1 means location not found yet
		String curTimeInterval;
		SingleLocation tempLoc;
		SingleNote tempNote;
		ArrayList<SingleNote> tempLocationNotes;
		boolean oneTimeNoteWasShown = false;

		// Minutes since midnight, the form isBetweenTheseHours takes.
		Calendar cal = Calendar.getInstance();  
		int curHour = cal.get(Calendar.HOUR_OF_DAY);
		int curMinute = cal.get(Calendar.MINUTE);
		curHour *= 60;
		curMinute += curHour;

		double l_latitude;
		double l_longitude;
		int incDiffRadius;
		int outDiffRadius;

		for (int i = 0; i < m_locations.size(); i++)
		{
			tempLoc = m_locations.get(i);
			l_latitude = tempLoc.latitude;
			l_longitude = tempLoc.longitude;
			// A place stored at latitude or longitude 0 is skipped and never fires.
			if (l_latitude != 0 && l_longitude != 0)
			{
				Location.distanceBetween(m_curLatitude, m_curLongitude, l_latitude, l_longitude, curDistance);

				tempLocationNotes = tempLoc.notes;
				for (int j = 0; j < tempLocationNotes.size(); j++)
				{
					tempNote = tempLocationNotes.get(j);
					curTimeInterval = tempNote.timeInterval;
					// A note is checked when its interval is missing, shorter than 3 characters,
					// starts with 'D', or starts with 'E' and covers the current minute; any other
					// prefix skips it.
					if (curTimeInterval == null || curTimeInterval.length() < 3 || curTimeInterval.charAt(0) == 'D' || 
							(curTimeInterval.charAt(0) == 'E' && GeoNote.isBetweenTheseHours(curMinute, curTimeInterval.substring(2))))
					{
						if (curDistance[0] != -1)// -1 means location not found yet
						{
							if (1 == tempNote.isLeavingChecked)
							{
								// Example: outgoing radius 40 with stored accuracy 25 becomes 65,
								// because radii of 50 or less get padded.
								outDiffRadius = tempNote.outgoingRadius;

								if (outDiffRadius <= MIN_REQUIRED_GPS_ACCURACY) // If the radius is within our location accuracy then add the accuracy of the stored location
									outDiffRadius += tempLoc.accuracy;

								// Leaving fires only on the transition from inside to outside.
								// Staying outside keeps the flag false, so it does not repeat.
								if (curDistance[0] > outDiffRadius)
								{
									if (tempNote.previouslyInsideOutgoingRadius)
									{
										tempNote.previouslyInsideOutgoingRadius = false;

										// The notification ID encodes the place and note indexes;
										// the fourth note at the third place gives 2*100+3 = 203.
										displayNote(i*100+j, tempNote.text);

										if (1 == tempNote.isOneTimeChecked)// One-time reminders are disabled once shown and the lists reloaded
										{
											m_db.open();
											m_db.updateNoteBooleans(tempNote.rowId, 0, 0, 0);
											m_db.close();
											// The lists are reloaded after this pass so the stored
											// change takes effect. Inside/outside states are
											// rebuilt from the current position.
											oneTimeNoteWasShown = true;
										}
									}
								}
								else
									tempNote.previouslyInsideOutgoingRadius = true;
							}

							// Arriving mirrors leaving: it fires once on entering the padded
							// incoming radius and re-arms after the user moves out.
							if (1 == tempNote.isArrivingChecked)
							{
								incDiffRadius = tempNote.incomingRadius;

								if (incDiffRadius <= MIN_REQUIRED_GPS_ACCURACY) // If the radius is within our location accuracy then add the accuracy of the stored location
									incDiffRadius += tempLoc.accuracy;

								if (curDistance[0] < incDiffRadius)
								{
									if (tempNote.previouslyOutsideIncomingRadius)
									{
										tempNote.previouslyOutsideIncomingRadius = false;

										displayNote(i*100+j, tempNote.text);

										if (1 == tempNote.isOneTimeChecked)// One-time reminders are disabled once shown and the lists reloaded
										{
											m_db.open();
											m_db.updateNoteBooleans(tempNote.rowId, 0, 0, 0);
											m_db.close();
											oneTimeNoteWasShown = true;
										}
									}
								}
								else
									tempNote.previouslyOutsideIncomingRadius = true;
							}
						}
					}
				}
			}
		}

		// Reloading after both loops keeps the lists unchanged while they are iterated, and drops
		// the disabled one-time notes.
		if (oneTimeNoteWasShown)
			fillObjects();

		// The check is complete, so the device may sleep until the next tick.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}



	@Override
	public void onProviderDisabled(String provider) 
	{
		// Nothing restarts the timer until onProviderEnabled or a new start command, so the
		// wake lock is released too.
		m_handler.removeCallbacks(m_timer);
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		
		Toast.makeText(this, R.string.GeoNote_Disabled, Toast.LENGTH_SHORT).show();
	}



	@Override
	public void onProviderEnabled(String provider) 
	{
		// Restarting at once starts a new request window instead of waiting for the old tick.
		m_handler.removeCallbacks(m_timer);
		m_handler.postDelayed(m_timer,0);
		
		Toast.makeText(this, R.string.GeoNote_Enabled, Toast.LENGTH_SHORT).show();
	}



	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{		
	}



	private void checkForTimeOut()
	{
		// Give up trying to get a fix if none was found since the last check and try again after MILLISECONDS_TRY_AGAIN_NO_COVERAGE
		if (m_isTimedOut)
		{
			// This is the tick after a no-coverage back-off. Setting the bad-coverage flag makes
			// the next check skip once, because m_foundAnAccurateLocation is still false from the
			// previous window.
			m_isTimedOut = false;// reset for subsequent timeouts
			m_isTimedOutBadCoverage = true;
		}
		else if (! m_foundALocation)
		{
			// No fix at all since the last tick: updates stop and the next tick is pushed to
			// 120000 ms, replacing the 30000 ms post the timer just made.
			m_isTimedOut = true;
			m_lm.removeUpdates(this);
			m_handler.removeCallbacks(m_timer);		
			m_handler.postDelayed(m_timer, MILLISECONDS_TRY_AGAIN_NO_COVERAGE);
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		}
	}
	
	
	
	private void checkForTimeOutBadCoverage()
	{
		// Give up trying to get an accurate fix if none was found since the last check and try again after MILLISECONDS_TRY_AGAIN_BAD_COVERAGE
		if (m_isTimedOutBadCoverage)
			m_isTimedOutBadCoverage = false;// reset for subsequent timeouts
		else if (! m_foundAnAccurateLocation)
		{
			// Fixes arrived but none met the accuracy rules; the service backs off the same way
			// for 120000 ms.
			m_isTimedOutBadCoverage = true;
			m_lm.removeUpdates(this);
			m_handler.removeCallbacks(m_timer);		
			m_handler.postDelayed(m_timer, MILLISECONDS_TRY_AGAIN_BAD_COVERAGE);
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		}
	}
	
	
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returning null means clients cannot bind; the service is used only through start
		// commands.
		return null;
	}



	private void displayNote(int p_notificationID, String p_noteText) 
	{
		int icon = R.drawable.status_icon;
		CharSequence tickerText = p_noteText;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// Auto-cancel removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String soundFile = prefs.getString("NotificationSound", "DEFAULT_NOTIFICATION_URI");
		// An empty value or "Silent" plays nothing; the two default names use the system sound,
		// and any other value is read as a sound URI.
		if(!soundFile.equals("") && !soundFile.equals("Silent"))
		{
			if(soundFile.equals("DEFAULT_NOTIFICATION_URI") || soundFile.equals("Default ringtone"))
				notification.defaults |= Notification.DEFAULT_SOUND;
			else
				notification.sound = Uri.parse(soundFile);
		}

		if (prefs.getBoolean("EnableVibrate", true))
		{
			String vibratePattern = prefs.getString("VibratePattern", "Default");

			if(vibratePattern.equals("Default"))
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			else if(vibratePattern.equals("Standard"))
			{
				// Vibration arrays alternate off and on durations in milliseconds, starting with a
				// 0 ms delay; an unrecognized name leaves vibration unset.
				long[] patternArray = {0, 300, 300, 300};
				notification.vibrate = patternArray;
			}
			else if(vibratePattern.equals("Short"))
			{
				long[] patternArray = {0, 300};
				notification.vibrate = patternArray;
			}
			else if(vibratePattern.equals("Long"))
			{
				long[] patternArray = {0, 600};
				notification.vibrate = patternArray;
			}
			else if(vibratePattern.equals("MultipleShort"))
			{
				long[] patternArray = {0, 300, 300, 300, 300, 300};
				notification.vibrate = patternArray;
			}
			else if(vibratePattern.equals("MultipleLong"))
			{
				long[] patternArray = {0, 600, 300, 600, 300, 600};
				notification.vibrate = patternArray;
			}
		}

		if (prefs.getBoolean("BlinkLED", true))
		{
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// The LED is on for 500 ms and off for 1000 ms when a color is given.
			notification.ledOnMS = 500;
			notification.ledOffMS = 1000;
			String ledColor = prefs.getString("LEDColor", "Default");

			if(ledColor.equals("Default"))
				notification.defaults |= Notification.DEFAULT_LIGHTS;
			else if(ledColor.equals("Blue"))
				notification.ledARGB = Color.BLUE;
			else if(ledColor.equals("Cyan"))
				notification.ledARGB = Color.CYAN;
			else if(ledColor.equals("Green"))
				notification.ledARGB = Color.GREEN;
			else if(ledColor.equals("Magenta"))
				notification.ledARGB = Color.MAGENTA;
			else if(ledColor.equals("Red"))
				notification.ledARGB = Color.RED;
			else if(ledColor.equals("Yellow"))
				notification.ledARGB = Color.YELLOW;
		}

		Bundle bundle = new Bundle();
		bundle.putString("NoteText", p_noteText);
		Intent notifyIntent = new Intent(this, UserNotification.class);
		notifyIntent.putExtras(bundle);
		// Setting the action to the ID makes each note's intent distinct, so
		// PendingIntent.getActivity does not reuse another note's intent and its NoteText extra.
		notifyIntent.setAction("" + p_notificationID);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);

		// The same RemoteViews is reused for every notification; only its text changes here.
		m_contentView.setTextViewText(R.id.CustomNotificationText, p_noteText);

		notification.contentView = m_contentView;
		notification.contentIntent = contentIntent;
		// Posting with an ID already in use replaces that notification instead of adding a new
		// one.
		m_nm.notify(p_notificationID, notification);
	}

}
