package com.prilavo.geonote;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Displays all saved locations and the number of active notes associated
 * with each location. Also allows settings to be changed, location service
 * to be enabled/disabled and a new location to be added, and shows whether
 * GeoNote is on or off when the user presses the back key.
 */
public class GeoNote extends Activity
{
   private ListView m_lv;
   private Button m_newLocationBtn;
   private ImageButton m_geoNoteLightbulbButton;
   private Button m_geoNoteEnableButton;
   private ImageButton m_geoNoteGPSButton;
   private ImageButton m_geoNote3GButton;
   /**
    * These are static so any instance, or startLocationService called without one, can cancel or
    * replace the same alarm.
    */
   public static AlarmManager  m_alarmManager = null;
   public static PendingIntent m_piAlarm = null;
   private ArrayList<HashMap<String, String>> m_hashList;
   /**
    * Index-aligned with m_locationTitles and with the ListView rows.
    */
   private ArrayList<Integer> m_locationIDs;
   private ArrayList<String> m_locationTitles;
   private DBAdapter m_db;
   /**
    * A list row index; -1 means no row was chosen.
    */
   private int m_deleteLocationIndex;
   private SharedPreferences m_prefs;
   public static LocationManager m_locationManager;
   /**
    * NO_LOCATION_SERVICE makes startLocationService refuse to arm the alarm.
    */
   public static short m_selectedLocationService;

   static final int    GEONOTE_BRIGHT_YELLOW = 0xfff3f30b;
   static final int    GEONOTE_GRAY = 0xffb6b6b6;
   static final String KEY_PRIVATE = "KEY_PRIVATE";
   static final String PREFS_PRIVATE = "PREFS_PRIVATE";
   private boolean m_showWelcomeDialog = false;

   // When a new location is added, the LocationID passed to EditLocation is always -1.
   static final int NEW_LOCATION_REQUEST = 0;
   static final int EDIT_LOCATION_REQUEST = 1;
   static final int NEW_LOCATION_ID = -1;
   static final String DEFAULT_TIME_INTERVAL_SETTING = "D:6:0:23:30";
   /**
    * 10 * 60 * 1000 = 600000 ms.
    */
   static final long MILLISECONDS_TRIGGER_ALARM = 10 * 60 * 1000; // 10 minutes

   static final String NOTE_INTERVAL_24_HOURS = ".";

   static final short NO_LOCATION_SERVICE = -1;
   static final int GPS_LOCATION_SERVICE = 0;
   static final int NETWORK_LOCATION_SERVICE = 1;

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle icicle)
   {
      super.onCreate(icicle);

      setContentView(R.layout.geonotelayout);

      m_lv = (ListView) findViewById(R.id.ListView01);
      m_newLocationBtn = (Button) findViewById(R.id.AddLocationButton);
      m_geoNoteLightbulbButton = (ImageButton) findViewById(R.id.GeoNoteLightbulbButton);
      m_geoNoteEnableButton = (Button) findViewById(R.id.EnableGeoNoteButton);
      m_geoNoteGPSButton = (ImageButton) findViewById(R.id.GeoNoteGPSButton);
      m_geoNote3GButton = (ImageButton) findViewById(R.id.GeoNote3GButton);
      m_db = new DBAdapter(this);
      m_hashList = new ArrayList<HashMap<String, String>>();
      m_locationIDs = new ArrayList<Integer>();
      m_locationTitles = new ArrayList<String>();
      m_deleteLocationIndex = -1;
      m_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      m_alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      m_prefs = PreferenceManager.getDefaultSharedPreferences(this);

      // Clearing the four change flags at startup means the onStart that follows restarts nothing.
      // They are committed in one commit with any first-run defaults.
      Editor editor = m_prefs.edit();
      editor.putBoolean("wasStayAwakeSettingChanged", false);
      editor.putBoolean("wasStayAwakeSeekBarChanged", false);
      editor.putBoolean("wasOffPeakSettingChanged", false);
      editor.putBoolean("wasOffPeakHoursChanged", false);

      // Initialize all settings if this is the first execution of GeoNote.
      if(m_prefs.getBoolean("isFirstExecution", true) == true)
      {
         // Open the DB.
         m_db.open();

         // Populate the home and work locations.
         long homeLocationID = m_db.insertLocation("Home", 0.0, 0.0,  "", 15);
         m_db.insertLocation("Work", 0.0, 0.0, "", 0);

         // Create the sample note.
         String noteTitle = "Sample note";
         int outgoing = 100;
         int incoming = 100;

         long sampleNoteID = m_db.insertNote(DEFAULT_TIME_INTERVAL_SETTING, noteTitle, outgoing, incoming, 1, 0, 0);

         // Then set the sample note to only exist in the 'Home' location.
         m_db.insertAssociation(homeLocationID, sampleNoteID);

         // Close the DB.
         m_db.close();

         // This variable will control whether or not to show the 'Welcome to GeoNote' dialog.
         m_showWelcomeDialog = true;

         // OffPeakHoursFrom uses the same four-field "fromH:fromM:toH:toM" form that
         // startLocationService splits. The default "0:0:6:0" means midnight to 6:00.
         editor.putBoolean("isFirstExecution", false);
         editor.putString("NotificationSound", "DEFAULT_NOTIFICATION_URI");
         editor.putBoolean("EnableVibrate", true);
         editor.putString("VibratePattern", "Default");
         editor.putBoolean("BlinkLED", true);
         editor.putString("LEDColor", "Default");
         editor.putString("DefaultOutgoingRadius", "100");
         editor.putString("DefaultIncomingRadius", "100");
         editor.putBoolean("StayOnWhenAsleep", true);
         editor.putInt("StayOnSeekBar", 5);
         editor.putBoolean("OffPeakHours", true);
         editor.putString("OffPeakHoursFrom", "0:0:6:0");
      }

      editor.commit();

      registerForContextMenu(m_lv);
      initList();

      // Default setting: GPS.
      if(m_prefs.getBoolean("GPSSelected", true) == true)
      {
         // If the default location service is being used, check if GPS is still enabled.
         if(m_locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER) == true)
         {
            // GPS is enabled, so light up the button.
            m_geoNoteGPSButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.geonote_yellow_button));

            // The selection is the same as the default because GPS is enabled.
            m_selectedLocationService = GPS_LOCATION_SERVICE;
         }
         // GPS is not enabled. Check if Network is enabled.
         else if(m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true)
         {
            // Network is enabled. Light up the button.
            m_geoNote3GButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.geonote_yellow_button));

            // Change the SharedPreferences so the buttons work properly later.
            editor.putBoolean("GPSSelected", false);
            // When the stored choice is unavailable, the code falls back to the other enabled
            // provider and persists it. This keeps the GPSSelected flag in line with the lit
            // button.
            editor.commit();

            // Set the global integer so that the LocationService knows which service was selected.
            m_selectedLocationService = NETWORK_LOCATION_SERVICE;
         }
         // No location service is available.
         else
         {
            // Set the selected service to -1 so that startLocationService displays an error message.
            m_selectedLocationService = NO_LOCATION_SERVICE;
         }
      }
      else
      {
         // 3G was the default location service and is still enabled.
         if(m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true)
         {
            // Network is enabled. Light up the button.
            m_geoNote3GButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.geonote_yellow_button));

            // 3G was selected and is enabled. Make them both equal.
            m_selectedLocationService = NETWORK_LOCATION_SERVICE;
         }
         // 3G isn't enabled. But maybe GPS is.
         else if(m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true)
         {
            // GPS is enabled. Light up the button.
            m_geoNoteGPSButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.geonote_yellow_button));

            // Set this boolean so the buttons work properly later.
            editor.putBoolean("GPSSelected", true);
            editor.commit();

            // Set the selected location service to the GPS service.
            m_selectedLocationService = GPS_LOCATION_SERVICE;
         }
         // Neither service is available.
         else
         {
            // Set the member integer indicating that no location service is available, so when the user
            // taps 'On', startLocationService will display a 'No location services are available' message.
            m_selectedLocationService = NO_LOCATION_SERVICE;
         }
      }

      // m_selectedLocationService must be set above before this point, because
      // startLocationService and setEnabledButtons both read it. When On is stored, the alarm is
      // re-armed every time this activity is created.
      if(m_prefs.getBoolean("On", false) == true)
      {
         String strOffPeakHours = m_prefs.getString("OffPeakHoursFrom", "0:0:6:0");
         boolean stayAwake = m_prefs.getBoolean("StayOnWhenAsleep", false);
         int wakeUpRate = m_prefs.getInt("StayOnSeekBar", 5);

         startLocationService(this, strOffPeakHours, stayAwake, wakeUpRate);
         setEnabledButtons(true);
      }
      else
      {
         // Clears any alarm and service left over from an earlier run while GeoNote is off.
         stopLocationUpdates();
         setEnabledButtons(false);
      }

   } // end onCreate()

   /**
    * If the user changed a setting, stop the GeoNote service and restart it to reflect the new changes.
    */
   @Override
   public void onStart()
   {
      // Runs after onCreate and whenever the activity comes back to the front, for example after
      // Settings. Stay-awake changes are checked before off-peak changes, and at most one restart
      // happens per call.
      super.onStart();

      // Get all variables that may affect calling startLocationService to turn
      // the location service on, since the parameters aren't changed at this point.
      String offPeakHours = m_prefs.getString("OffPeakHoursFrom", "0:0:6:0");
      boolean stayAwakeChecked = m_prefs.getBoolean("StayOnWhenAsleep", false);
      int wakeUpMin = m_prefs.getInt("StayOnSeekBar", 5);

      // Don't turn the GeoNote service back on if it was already deliberately turned off
      // by the user manually turning GeoNote off! Only do this if GeoNote
      // is selected to be "on".
      boolean restartedServiceAlready = false;
      if(m_prefs.getBoolean("wasStayAwakeSettingChanged", false) == true)
      {
         if(m_prefs.getBoolean("On", false) == true)
         {
            stopLocationUpdates();
            startLocationService(this, offPeakHours, stayAwakeChecked, wakeUpMin);

            restartedServiceAlready = true;
         }
         // GeoNote isn't on, so don't do anything.
         else
         {
            restartedServiceAlready = false;
         }
      }
      else if(m_prefs.getBoolean("wasStayAwakeSeekBarChanged", false) == true)
      {
         // A seek bar change alone only restarts the service while StayOnWhenAsleep is checked.
         // The wake-up rate is used only for the repeating alarm.
         if(m_prefs.getBoolean("StayOnWhenAsleep", false) == true &&
               m_prefs.getBoolean("On", false) == true)
         {
            stopLocationUpdates();
            startLocationService(this, offPeakHours, stayAwakeChecked, wakeUpMin);
            restartedServiceAlready = true;
         }
         // "Stay Awake" is unchecked, so don't do anything.
         else
         {
            restartedServiceAlready = false;
         }
      }

      // Only check this boolean if the service wasn't already restarted above.
      if(restartedServiceAlready == false)
      {
         // Does the user want an off-peak setting?
         if(m_prefs.getBoolean("wasOffPeakSettingChanged", false) == true)
         {
            // Also, was the location service turned on already?
            if(m_prefs.getBoolean("On", false) == true)
            {
               stopLocationUpdates();
               startLocationService(this, offPeakHours, stayAwakeChecked, wakeUpMin);
            }
         }
         else if(m_prefs.getBoolean("wasOffPeakHoursChanged", false) == true)
         {
            if(m_prefs.getBoolean("OffPeakHours", false) == true &&
               m_prefs.getBoolean("On", false) == true)
            {
               stopLocationUpdates();
               startLocationService(this, offPeakHours, stayAwakeChecked, wakeUpMin);
            }
         }
      }

      // Reset all global SharedPreferences booleans to false now.
      Editor editor = m_prefs.edit();
      // The flags are cleared even when nothing was restarted. A change made while GeoNote was off
      // therefore never triggers a later restart.
      editor.putBoolean("wasStayAwakeSettingChanged", false);
      editor.putBoolean("wasStayAwakeSeekBarChanged", false);
      editor.putBoolean("wasOffPeakSettingChanged", false);
      editor.putBoolean("wasOffPeakHoursChanged", false);
      editor.commit();

   } // end onStart()

   /**
    * Arms the AlarmManager that broadcasts to AlarmReceiver. m_alarmManager is static and is set
    * in onCreate, so onCreate must have run first. Returns false only when no location service is
    * selected, after showing a toast. strOffPeakHours must have four fields, because fields 2 and
    * 3 are read whenever a service is selected.
    */
   public static boolean startLocationService(Activity activity, String strOffPeakHours, boolean staysAwake, int wakeUpEvery)
   {
      boolean alarmStarted = true;
      // While the "OffPeakHours" box is unticked, the off-peak window is empty.
      if(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("OffPeakHours", true) == false)
         strOffPeakHours = "0:0:0:0";

      // Do the following only if the location service was selected by the user.
      if(m_selectedLocationService != NO_LOCATION_SERVICE)
      {
         String[] offPeakTime = strOffPeakHours.split(":");
         Calendar cal = Calendar.getInstance();
         int minutes = (cal.get(Calendar.HOUR_OF_DAY) * 60)
                     + cal.get(Calendar.MINUTE);
         boolean inOffPeakHours = GeoNote.isBetweenTheseHours(minutes, strOffPeakHours);

         // Cancelling first leaves only the alarm armed below active.
         GeoNote.stopAlarmManager(); // Cancel any existing alarms and null the PendingIntent.

         Intent startReceiver = new Intent(activity, AlarmReceiver.class);
         m_piAlarm = PendingIntent.getBroadcast(activity, 0, startReceiver, 0);
         // Example: wakeUpEvery 5 gives 5 * 60 * 1000 = 300000 ms. The product is computed in int
         // before it is widened to long.
         long repeatEvery = wakeUpEvery * 60 * 1000; // Milliseconds/sec * sec/min * num_minutes.

         LocationService.m_waitLongerToGetLocation = true;

         // Milliseconds from now until the end of the off-peak hours.
         long initialWaitTime = 1000 * getNumSecondsUntilTime(offPeakTime[2] + ":" + offPeakTime[3]);

         // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so wall-clock changes
         // don't move the trigger. Off-peak hours only delay the first trigger. Example: at
         // 2:00:00 with "0:0:6:0", the wait is 14400 s, or 14400000 ms. The repeat rate only
         // matters when staysAwake is set.
         if(staysAwake == true)
         {
            // staysAwake == true

            if(inOffPeakHours == true)
            {
               // User wants to stay awake, and is currently in off-peak hours: Wait until off-peak hours end and wake up periodically.
               m_alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, initialWaitTime + SystemClock.elapsedRealtime(),
                                           repeatEvery, m_piAlarm);
            }
            else
            {
               // User wants to stay awake, just not in off-peak hours: Wake up instantly and repeat every "wakeUpEvery" minutes.
               m_alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                                           repeatEvery, m_piAlarm);
            }
         }
         else
         {
            // staysAwake == false

            if(inOffPeakHours == true)
            {
               // User doesn't want to stay awake, and is currently in off-peak hours: Wait until off-peak hours end and wake up just once.
               m_alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, initialWaitTime + SystemClock.elapsedRealtime(), m_piAlarm);
            }
            else
            {
               // User doesn't want to stay awake, just not in off-peak hours: Wake up instantly and that's it.
               m_alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), m_piAlarm);
            }
         }

         // The service counts as on here even though nothing fires until off-peak ends. The toast
         // tells the user so.
         if(inOffPeakHours == true)
         {
            GeoNote.showCustomToast(activity, R.string.GeoNote_On_But_In_OffPeak, Toast.LENGTH_LONG);
         }
      }
      else
      {
         // No location provider is enabled.
         GeoNote.showCustomToast(activity, R.string.All_Providers_Disabled, Toast.LENGTH_SHORT);
         alarmStarted = false;
      }

      return alarmStarted;
   }

   /**
    * Stops the AlarmManager, Notifications and location updates from the service.
    */
   private void stopLocationUpdates()
   {
      // The alarm is cancelled before the service is stopped, so no further alarm broadcast
      // arrives after stopService.
      stopAlarmManager(); // Try to stop the AlarmManager.

      // Stop and remove Notifications AND location updates.
      Intent locationServiceIntent = new Intent(this, LocationService.class);
      stopService(locationServiceIntent);
   }

   /**
    * Stops and removes the AlarmManager and any corresponding Alarms.
    */
   public static void stopAlarmManager()
   {
      // Does nothing when no alarm is armed or m_alarmManager has not been set. m_piAlarm is
      // cleared only after cancel has been called.
      if(m_piAlarm != null)
      {
         if(m_alarmManager != null)
         {
            m_alarmManager.cancel(m_piAlarm);
            m_piAlarm = null; // The alarm manager has stopped, so nullify the value.
         }
      }
   }

   /**
    * This method will refresh all data shown on the screen.
    */
   private void refreshList()
   {
      // Clear the existing data if there is any.
      m_hashList.clear();
      // m_locationIDs and m_locationTitles are rebuilt in cursor order and stay index-aligned with
      // the ListView rows. editLocation, deleteLocation and the context menu all look rows up by
      // position.
      m_locationIDs.clear();
      m_locationTitles.clear();

      // Fetch all locations from the table and their IDs into objects.
      m_db.open();
      Cursor l_locations = m_db.getAllLocationTitles();

      if (l_locations.moveToFirst())
      {
         do
         {
            // Column 0 is the LocationID and column 1 is the title.
            m_locationIDs.add(l_locations.getInt(0)); // Add the LocationID.

            // Add the title.
            String l_title = l_locations.getString(1);
            // The placeholder is only shown in the list; the stored title stays empty.
            if(l_title.length() == 0) l_title = "<No Name>";
            m_locationTitles.add(l_title);

         } while(l_locations.moveToNext()); // end while(l_locations.moveToNext())

      } // end if(l_locations.moveToFirst())

      l_locations.close();

      int numLocations = m_locationTitles.size();
      String notesLC = getString(R.string.Notes_LC);
      String noteLC = getString(R.string.Note_LC);
      String activeLC = getString(R.string.Active_LC);

      // Fetch the title and the context string for each ListView item.
      for(int i = 0; i < numLocations; i++)
      {
         // Fetch the total number of notes and the number of active notes for each location.
         Cursor notes = m_db.getAssociatedNotes(m_locationIDs.get(i));
         // The total includes inactive notes.
         int numTotalNotes = notes.getCount();
         int numActiveNotes = 0;

         if(notes.moveToFirst())
         {
            do
            {
               // Retrieve the boolean column for current the note to see if it is active.
               Cursor note = m_db.getNoteBooleans(notes.getInt(1));

               // A note counts as active when either its outgoing or its incoming flag equals 1.
               // Each per-note cursor is closed inside the loop.
               if(1 == note.getInt(1) || // Check if the outgoing boolean is set in the DB.
                  1 == note.getInt(2) )  // Check if the incoming boolean is set in the DB.
               {
                  numActiveNotes++; // If at least one of the booleans is set, then this note is active.
               }

               note.close();

            } while(notes.moveToNext());

         } // end if (notes.moveToFirst())

         notes.close();

         // Format the output correctly: If there are 0 notes or if there are more than 1 note,
         // put the word 'Notes'; otherwise put the singular form, 'Note'.
         HashMap<String, String> hm = new HashMap<String, String>();

         hm.put("title", m_locationTitles.get(i));

         // For example, 3 notes with 1 active gives " (3 notes, 1 active)", with the words taken
         // from string resources. With 0 notes the active count is left out.
         if(numTotalNotes == 0)
         {
            hm.put("notes", (" (0 " + notesLC + ")"));
         }
         else if(1 == numTotalNotes)
         {
            hm.put("notes", (" (" + "1 " + noteLC + ", " + numActiveNotes + " " + activeLC + ")"));
         }
         else
         {
            hm.put("notes", (" (" + numTotalNotes + " " + notesLC + ", " + numActiveNotes + " " + activeLC + ")" ));
         }

         m_hashList.add(hm);

      } // end for(int i = 0; i < numLocations; i++)

      // The DB is closed only after every note cursor has been closed.
      m_db.close();

      // Populate the ListView with the new data.
      m_lv.setAdapter(new SimpleAdapter(this, m_hashList, R.layout.row_location_layout,
                  new String[]{"title", "notes"},
                  new int[]{R.id.rowTopLocationLabel, R.id.rowBottomLocationLabel}));

   } // end refreshList()

   /**
    * Sets the basic data for the ListView (locations and the number of active notes)
    * and sets up listeners for the ListView, both ImageButtons and the AddNewLocation button.
    */
   private void initList()
   {
      // Initialize all locations and notes.
      refreshList();

      // Tapping a list item opens that location for editing.
      m_lv.setOnItemClickListener(new OnItemClickListener()
          {
               @Override
               public void onItemClick(AdapterView<?> parent, View v, int position, long id)
               {
                  editLocation(position);
               }
          });

      // The lightbulb and the text button do the same thing: both toggle the stored On flag.
      m_geoNoteLightbulbButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            checkEnabledButtons();
         }
      });

      m_geoNoteEnableButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            checkEnabledButtons();
         }
      });

      m_geoNoteGPSButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // If the user wants to see the dialog, show it and check the argument passed in
            // checkGPSProvider. If they don't want to see the dialog, just check for GPS.
            if(m_prefs.getBoolean("showGPSvsNetworkMessageDialog", true) == true)
            {
               // Both provider dialogs share the showGPSvsNetworkMessageDialog key. Ticking "do
               // not display" in either one hides both.
               AlertDialog.Builder builder = new AlertDialog.Builder(GeoNote.this);
               builder.setTitle(R.string.GPS_vs_Network_title);
               LayoutInflater factory = LayoutInflater.from(GeoNote.this);
               View gpsVsNetwork = factory.inflate(R.layout.gps_vs_network_msg_layout,
                                                   (LinearLayout)findViewById(R.id.indoorsLayoutRoot), true);
               builder.setView(gpsVsNetwork);
               // The dialog can't be cancelled, so leaving it always goes through OK, which always
               // runs the provider check.
               builder.setCancelable(false);
               builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     AlertDialog ad = (AlertDialog)dialog;
                     CheckBox doNotDisplay = (CheckBox)ad.findViewById(R.id.GPSvsNetworkDoNotDisplayCheckbox);
                     // The checkbox is found through the dialog because it lives in the inflated
                     // view. It is null-checked before use.
                     if(doNotDisplay != null && doNotDisplay.isChecked() == true)
                     {
                        Editor editor = m_prefs.edit();
                        editor.putBoolean("showGPSvsNetworkMessageDialog", false);
                        editor.commit();
                     }

                     checkGPSProvider();
                  }
               });

               builder.show();
            }
            // Don't display the message anymore, didn't want to see it.
            else
            {
               checkGPSProvider();
            }
         }
      });

      m_geoNote3GButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Show the Network vs GPS dialog depending on the value in the SharedPreferences.
            if(m_prefs.getBoolean("showGPSvsNetworkMessageDialog", true) == true)
            {
               AlertDialog.Builder builder = new AlertDialog.Builder(GeoNote.this);
               builder.setTitle(R.string.GPS_vs_Network_title);
               LayoutInflater factory = LayoutInflater.from(GeoNote.this);
               View gpsVsNetwork = factory.inflate(R.layout.gps_vs_network_msg_layout,
                                                   (LinearLayout)findViewById(R.id.indoorsLayoutRoot), true);
               builder.setView(gpsVsNetwork);
               builder.setCancelable(false);
               builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     AlertDialog ad = (AlertDialog)dialog;
                     CheckBox doNotDisplay = (CheckBox)ad.findViewById(R.id.GPSvsNetworkDoNotDisplayCheckbox);
                     if(doNotDisplay != null && doNotDisplay.isChecked() == true)
                     {
                        Editor editor = m_prefs.edit();
                        editor.putBoolean("showGPSvsNetworkMessageDialog", false);
                        editor.commit();
                     }

                     checkNetworkProvider();
                  }
               });

               builder.show();
            }
            else
            {
               checkNetworkProvider();
            }
         }
      });

      // Note: Button to add a new location.
      m_newLocationBtn.setOnClickListener(new OnClickListener()
          {
               @Override
               public void onClick(View v)
               {
                  newLocation();
               }
          });

      // Only display this dialog on the first execution.
      if(m_showWelcomeDialog == true)
      {
         // m_showWelcomeDialog is only set on the first execution, so later launches skip this
         // dialog.
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.Welcome_To_GeoNote)
                .setMessage(R.string.Welcome_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, null);

         AlertDialog a = builder.create();
         a.show();
      }

   } // end initList()

   /**
    * Turning off always succeeds. Turning on stores On only when startLocationService armed an
    * alarm, so with no provider GeoNote stays off.
    */
   private void checkEnabledButtons()
   {
      Editor editor = m_prefs.edit();

      if(m_prefs.getBoolean("On", false) == true) // Is the service turned on?
      {
         stopLocationUpdates();
         editor.putBoolean("On", false);
         editor.commit();
         setEnabledButtons(false);
      }
      else // Turn the service on.
      {
         String offPeakTime = m_prefs.getString("OffPeakHoursFrom", "0:0:6:0");
         boolean stayAwake = m_prefs.getBoolean("StayOnWhenAsleep", false);
         int wakeUpRate = m_prefs.getInt("StayOnSeekBar", 5);

         boolean alarmStarted = startLocationService(this, offPeakTime, stayAwake, wakeUpRate);

         if(alarmStarted == true)
         {
            editor.putBoolean("On", true);
            editor.commit();
            setEnabledButtons(true);
         }
      }
   }

   private void setEnabledButtons(boolean setEnabled)
   {
      if(setEnabled == true) // True means 'turned on'.
      {
         // Change both buttons to be bright yellow.
         m_geoNoteLightbulbButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.geonote_yellow_button));
         // Any selected service other than GPS, including NO_LOCATION_SERVICE, gets the Network
         // label.
         m_geoNoteEnableButton.setTextColor(GEONOTE_BRIGHT_YELLOW);

         // Change the enable button to read "GeoNote is On (GPS)" or "GeoNote is On (Network)".
         if(m_selectedLocationService == GPS_LOCATION_SERVICE)
         {
            m_geoNoteEnableButton.setText(getString(R.string.GeoNote_Is_On_GPS));
         }
         else
         {
            m_geoNoteEnableButton.setText(getString(R.string.GeoNote_Is_On_Network));
         }
      }
      else // Otherwise, set 'turned off'.
      {
         // Change both buttons to appear faded out.
         m_geoNoteLightbulbButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.editnote_button));
         m_geoNoteEnableButton.setTextColor(GEONOTE_GRAY);
         m_geoNoteEnableButton.setText(getString(R.string.GeoNote_Is_Off));
      }
   }

   /**
    * The selection changes only when the provider is enabled. The running alarm is not re-armed;
    * only the stored choice, the static field and the button look change.
    */
   private void checkGPSProvider()
   {
      if(m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true)
      {
         Editor editor = m_prefs.edit();
         editor.putBoolean("GPSSelected", true); // Store the changed selection.
         editor.commit();
         m_selectedLocationService = GPS_LOCATION_SERVICE; // Store the changed selection.
         m_geoNoteGPSButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.geonote_yellow_button));
         m_geoNote3GButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.editnote_button));

         // If GeoNote is on, update the text to reflect that GPS was chosen.
         if(m_prefs.getBoolean("On", false) == true)
         {
            m_geoNoteEnableButton.setText(getString(R.string.GeoNote_Is_On_GPS));
         }
      }
      else
      {
         showCustomToast(GeoNote.this, R.string.GPS_Is_Disabled, Toast.LENGTH_SHORT);
      }
   }

   private void checkNetworkProvider()
   {
      if(m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true)
      {
         Editor editor = m_prefs.edit();
         editor.putBoolean("GPSSelected", false); // Store the changed selection.
         editor.commit();
         m_selectedLocationService = NETWORK_LOCATION_SERVICE;  // Store the changed selection.
         m_geoNoteGPSButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.editnote_button));
         m_geoNote3GButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.geonote_yellow_button));

         // If GeoNote is on, update the text to reflect that Network was chosen.
         if(m_prefs.getBoolean("On", false) == true)
         {
            m_geoNoteEnableButton.setText(getString(R.string.GeoNote_Is_On_Network));
         }
      }
      else
      {
         showCustomToast(GeoNote.this, R.string.Network_Is_Disabled, Toast.LENGTH_SHORT);
      }
   }

   /**
    * Creates a new location by starting the location editing activity.
    */
   private void newLocation()
   {
      Bundle b = new Bundle();

      // Store the new LocationID and start the activity.
      b.putInt("LocationID", GeoNote.NEW_LOCATION_ID);
      Intent intent = new Intent(GeoNote.this, EditLocation.class);
      intent.putExtras(b);
      startActivityForResult(intent, GeoNote.NEW_LOCATION_REQUEST);

   }

   /**
    * Opens an existing location to begin editing.
    */
   private void editLocation(int locationIndex)
   {
      Bundle b = new Bundle();
      Cursor c;

      // locationIndex is a list position and is turned into a DB id here.
      int curLocationID =  m_locationIDs.get(locationIndex);

      // Obtain the location's values from the DB.
      m_db.open();
      // The cursor is read without moveToFirst, so getLocation must return it already positioned
      // on the row. Columns 1 to 5 are the title, latitude, longitude, address and accuracy.
      c = m_db.getLocation(curLocationID);

      // Put the location ID, title, latitude, longitude, address and accuracy into a bundle.
      b.putInt("LocationID", curLocationID);
      b.putString("LocationTitle", c.getString(1));
      b.putDouble("LocationLatitude", c.getDouble(2));
      b.putDouble("LocationLongitude",c.getDouble(3));
      b.putString("LocationAddress", c.getString(4));
      b.putInt("LocationAccuracy", c.getInt(5));

      c.close();
      m_db.close();

      // Start the activity, passing in the bundle.
      Intent intent = new Intent(this, EditLocation.class);
      intent.putExtras(b);
      startActivityForResult(intent, GeoNote.EDIT_LOCATION_REQUEST);
   }

   /**
    * Deletes the selected location, its note associations and every note that
    * isn't associated with any other location.
    */
   private void deleteLocation()
   {
      Dialog deleteWarning = new AlertDialog.Builder(this)
            .setIcon(0)
            .setTitle("Warning")
            .setNegativeButton(R.string.No, null)
            .setMessage(R.string.Delete_Location_Warning)
            .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  if (m_deleteLocationIndex > -1) // The delete button was explicitly pressed.
                  {
                     // Get the locationID from its index.
                     int curLocationID = m_locationIDs.get(m_deleteLocationIndex);

                     m_db.open();

                     // First delete all associations and then the associated notes.
                     Cursor c = m_db.getAssociatedNotes(curLocationID);
                     int noteID;
                     if (c.moveToFirst())
                     {
                        do
                        {
                           // Column 1 is the note id and column 0 is the association id.
                           noteID = c.getInt(1);

                           // Delete the note in the database.
                           Cursor l_locations = m_db.getAssociatedLocations(noteID);

                           // Only delete the note if it's only associated with this location.
                           // If the note is associated with another location, then don't delete it.
                           if(l_locations.getCount() <= 1)
                           {
                              // getCount() still includes this location's own association, which
                              // is deleted below. A count of 1 therefore means no other location
                              // uses the note.
                              m_db.deleteNote(noteID);
                           }

                           l_locations.close();

                           // Delete the single association between this note and location.
                           m_db.deleteAssociation(c.getInt(0));

                        } while(c.moveToNext());

                     } // end if (c.moveToFirst())

                     // Remove the location from the database.
                     m_db.deleteLocation(curLocationID);

                     c.close();
                     m_db.close();

                     if(m_prefs.getBoolean("On", false) == true)
                     {
                        // Flag the service to refill its objects from the database.
                        Editor editor = m_prefs.edit();
                        editor.putBoolean("resetCallbacks", false);
                        editor.putBoolean("callFillObjects", true);
                        editor.commit();

                        // Start the location service so it picks up the change.
                        ComponentName comp = new ComponentName(getPackageName(), LocationService.class.getName());
                        startService(new Intent().setComponent(comp));
                     }

                     // Rows are re-indexed here, so the stored position no longer refers to the
                     // deleted row.
                     refreshList();

                  } // end if(m_deleteLocationIndex > -1)


               } // end public void onClick(DialogInterface dialog, int which)

            }) // end setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()

         .create();

         deleteWarning.show();
   }

   /**
    * Stores the location returned from the location activity,
    * either updating an existing location or inserting a new one.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      if (resultCode == RESULT_OK)
      {
         // Retrieve information about the location.
         Bundle b = data.getExtras();
         String l_updatedTitle;
         // The keys match those editLocation sends. A missing int or double reads as 0. A missing
         // title or address is stored as "".
         int l_updatedID = b.getInt("LocationID");
         l_updatedTitle = b.getString("LocationTitle");
         if(l_updatedTitle == null)
         {
            l_updatedTitle = "";
         }
         double l_updatedLatitude = b.getDouble("LocationLatitude");
         double l_updatedLongitude = b.getDouble("LocationLongitude");
         String l_updatedAddress = b.getString("LocationAddress");
         if(l_updatedAddress == null)
         {
            l_updatedAddress = "";
         }
         int l_updatedAccuracy = b.getInt("LocationAccuracy");

         if(requestCode == EDIT_LOCATION_REQUEST)
         {
            // Okay to update the existing location.
            m_db.open();
            m_db.updateLocation(l_updatedID, l_updatedTitle, l_updatedLatitude,
                                l_updatedLongitude, l_updatedAddress, l_updatedAccuracy);
            m_db.close();
         }

         if(requestCode == NEW_LOCATION_REQUEST)
         {
            // This boolean indicates whether the entry exists in the DB already or not.
            boolean boolAlreadyStored = b.getBoolean("LocationAlreadyStored");

            // Update the location if it is already stored, otherwise insert it.
            m_db.open();
            // When the result reports the location as already stored, the returned ID is updated
            // instead of inserting a second row.
            if(boolAlreadyStored == true)
            {
               m_db.updateLocation(l_updatedID, l_updatedTitle,
                                   l_updatedLatitude, l_updatedLongitude,
                                   l_updatedAddress, l_updatedAccuracy);
            }
            else
            {
               m_db.insertLocation(l_updatedTitle, l_updatedLatitude,
                                   l_updatedLongitude, l_updatedAddress,
                                   l_updatedAccuracy);
            } // end if(boolAlreadyStored) condition
            m_db.close();
         }

         if(m_prefs.getBoolean("On", false) == true)
         {
            // Flag the service to refill its objects from the database.
            Editor editor = m_prefs.edit();
            editor.putBoolean("resetCallbacks", false);
            editor.putBoolean("callFillObjects", true);
            editor.commit();

            // Start the location service so it picks up the change.
            ComponentName comp = new ComponentName(this.getPackageName(), LocationService.class.getName());
            this.startService(new Intent().setComponent(comp));
         }

         // Reset the global cancel button boolean.
         Editor editor = m_prefs.edit();
         // Cleared on every OK result, because the list is refreshed anyway.
         editor.putBoolean("userMadeChangesToANote", false);
         editor.commit();

         // User pressed the 'Done' button, so finally refresh the list.
         refreshList();

      } // end if (resultCode == RESULT_OK)
      else if(resultCode == RESULT_CANCELED &&
             (requestCode == NEW_LOCATION_REQUEST ||
              requestCode == EDIT_LOCATION_REQUEST))
      {
         // Check if the user made changes to a note before cancelling
         // out of the editing screen (to minimize the multiple refreshList() calls).
         if(m_prefs.getBoolean("userMadeChangesToANote", false) == true)
         {
            // Reset the global cancel button boolean.
            Editor editor = m_prefs.edit();
            editor.putBoolean("userMadeChangesToANote", false);
            editor.commit();

            // User pressed the 'Cancel' button, so finally refresh the list.
            refreshList();

         }

      } // end else if (resultCode == RESULT_CANCELED)

   } // end onActivityResult()

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Tell the user whether GeoNote stays on after leaving the screen.
      if (keyCode == KeyEvent.KEYCODE_BACK &&
          event.getRepeatCount() == 0)
      {
         // Only the first, non-repeated back press shows a toast. super still runs, so back still
         // closes the activity.
         if(m_prefs.getBoolean("On", false) == true)
         {
            showCustomToast(GeoNote.this, R.string.GeoNote_Is_On_ONLY, Toast.LENGTH_SHORT);
         }
         else
         {
            showCustomToast(GeoNote.this, R.string.GeoNote_Is_Off_ONLY, Toast.LENGTH_SHORT);
         }
      }
      return super.onKeyDown(keyCode, event);

   } // end onKeyDown()

   /**
    * Return true if the current time of day is between any of the time intervals
    * specified inside the ArrayList.
    */
   public static boolean isDuringAnyInterval(ArrayList<String> offPeakTimes)
   {
      // An empty list gives false. Null or malformed entries never match. The loop stops at the
      // first matching interval.
      boolean bReturn = false;
      Calendar cal = Calendar.getInstance();

      int minutes = cal.get(Calendar.HOUR_OF_DAY) * 60 +
                    cal.get(Calendar.MINUTE);

      // If the current time is during any interval, break from the loop.
      for(int i = 0; i < offPeakTimes.size(); i++)
      {
         if(true == isBetweenTheseHours(minutes, offPeakTimes.get(i)))
         {
            bReturn = true;
            break;
         }
      }

      return bReturn;

   } // end isDuringAnyInterval()

   /**
    * Returns the start time of the next time interval to begin after the current time.
    *
    * @return A String with the start time indicated.
    */
   public static String getNextNoteStartTime(ArrayList<String> offPeakTimes)
   {
      // Returns "" when the list is empty or holds only null or empty entries. Otherwise it
      // returns an unpadded "H:M", e.g. "8:0".
      String earliestTime = "";
      boolean isFirstPass = true;
      Calendar now = Calendar.getInstance();
      // The current minute becomes the start of a window that runs from now to the earliest start
      // found so far.
      String curMinute = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);

      for(int i = 0; i < offPeakTimes.size(); i++)
      {
         // Skip null and empty intervals.
         if(offPeakTimes.get(i) != null && offPeakTimes.get(i).length() != 0)
         {
            String[] times = offPeakTimes.get(i).split(":");

            String curStartTime = times[0] + ":" + times[1];

            // If it is the first pass, then always set the first start time to be the earliest time.
            if(true == isFirstPass)
            {
               isFirstPass = false;
               earliestTime = curStartTime;
            }
            else
            {
               // Otherwise, if this interval starts between now and the earliest start time found so far,
               // it becomes the new earliest start time.
               int curStartTimeMin = (Integer.valueOf(times[0]).intValue() * 60) + (Integer.valueOf(times[1]).intValue());

               // A candidate wins if it falls in [now, earliest). Example at 10:00 with earliest
               // "8:0": the window "10:0:8:0" wraps, and 12:00 (720 >= 600) replaces 8:0 because
               // it comes sooner. If earliest equals the current minute, the window is empty and
               // is never replaced.
               if(isBetweenTheseHours(curStartTimeMin, curMinute + ":" + earliestTime))
               {
                  earliestTime = curStartTime;
               }
            }

         } // end if(offPeakTimes.get(i) != null && offPeakTimes.get(i).length() != 0)

      } // end for(int i = 0; i < offPeakTimes.size(); i++)

      return earliestTime;

   } // end getNextNoteStartTime()

   /**
    * Return true if two time intervals have any overlap with one another. Assumes that
    * the two provided time intervals are both correctly formatted.
    */
   public static boolean doTimeIntervalsOverlap(String time1, String time2)
   {
      // Intervals are "fromH:fromM:toH:toM". An interval whose from is later than its to wraps
      // past midnight, and one whose from equals its to is a single minute mark. Nothing is
      // validated here: a non-numeric field throws NumberFormatException, and fewer than four
      // fields throws ArrayIndexOutOfBoundsException.
      boolean bReturn = false;

      // Split time1 into 'from hour', 'from minute', 'to hour' and 'to minute'.
      String[] time1Split = time1.split(":");

      // Convert time1's from and to times to minutes of the day.
      int time1From = (Integer.valueOf(time1Split[0]).intValue() * 60) + (Integer.valueOf(time1Split[1]).intValue());
      // For example, "22:0:2:0" gives time1From 1320 and time1To 120, so it wraps past midnight.
      int time1To = (Integer.valueOf(time1Split[2]).intValue() * 60) + (Integer.valueOf(time1Split[3]).intValue());

      // Split time2 into 'from hour', 'from minute', 'to hour' and 'to minute'.
      String[] time2Split = time2.split(":");

      // Convert time2's from and to times to minutes of the day.
      int time2From = (Integer.valueOf(time2Split[0]).intValue() * 60) + (Integer.valueOf(time2Split[1]).intValue());
      int time2To = (Integer.valueOf(time2Split[2]).intValue() * 60) + (Integer.valueOf(time2Split[3]).intValue());

      // Check for the trivial case: both intervals share a start or an end time.
      if(time1From == time2From || time1To == time2To)
      {
         // A shared start or a shared end counts as overlap even for zero-length marks. This case
         // is decided before any wrap logic runs.
         bReturn = true;
      }
      else
      {
         // time1 starts and ends at the same minute.
         if(time1From == time1To)
         {
            // An equal pair was already caught above, so two distinct marks never overlap.
            if(time2From == time2To) // Both intervals start and end at the same minute, at different marks.
            {
               return false;
            }
            else if(time2From < time2To)
            {
               if(time1From > time2From && time1From < time2To)
               {
                  return true;
               }
            }
            else // time2 wraps past midnight.
            {
               if(time1From > time2From || time1From < time2To)
               {
                  return true;
               }
            }
            // A mark outside time2 does not overlap it.
            return false;
         }

         // time2 starts and ends at the same minute.
         if(time2From == time2To)
         {
            if(time1From < time1To)
            {
               if(time2From > time1From && time2From < time1To)
               {
                  return true;
               }
            }
            else // time1 wraps past midnight.
            {
               if(time2From > time1From || time2From < time1To)
               {
                  return true;
               }
            }
            // A mark outside time1 does not overlap it.
            return false;
         }

         // The comparisons below are strict, so intervals that only touch end to start do not
         // overlap. "1:0:2:0" and "2:0:3:0" give 120 > 120, which is false, so the result is
         // false.
         if(time1From < time1To)
         {
            if(time2From < time2To) // Neither interval wraps past midnight.
            {
               if(time1From > time2From && time1From < time2To)
               {
                  return true;
               }
               else if(time2From > time1From && time2From < time1To)
               {
                  return true;
               }
            }
            else // time2 wraps past midnight.
            {
               // A wrapping time2 covers [time2From, 1440) and [0, time2To). Example: time1
               // "1:0:3:0" (60..180) and time2 "23:0:2:0" (1380..120) overlap because 120 > 60.
               if((time1To > time2From) || (time2To > time1From))
               {
                  return true;
               }
            }
         }
         else // time1 wraps past midnight.
         {
            // If both intervals wrap, both contain midnight, so they always overlap.
            if(time2From >= time2To)
            {
               return true;
            }

            if(time2To > time1From || time1To > time2From)
            {
               return true;
            }
         }
      }

      return bReturn;

   } // end public static boolean doTimeIntervalsOverlap(String time1, String time2)

   /**
    * The off-peak hours in force: the stored ones, or an empty window while the "OffPeakHours" box
    * is unticked.
    */
   static String offPeakHoursInForce(SharedPreferences prefs)
   {
      return prefs.getBoolean("OffPeakHours", true) ? prefs.getString("OffPeakHoursFrom", "0:0:6:0") : "0:0:0:0";
   }

   /**
    * Tells whether the given minute of the day is within a time interval
    * given as 'from hour:from minute:to hour:to minute'.
    *
    * @param minute The minute of the day.
    * @param hoursMinutes The time interval.
    * @return True if the minute is inside the interval.
    */
   public static boolean isBetweenTheseHours(int minute, String hoursMinutes)
   {
      // Returns false for null, for strings that don't have the four-field shape, and for an empty
      // window where from equals to. It never throws for bad input. The pattern checks shape only
      // and does not bound hours to 23.
      boolean inInterval = false;
      if(hoursMinutes != null)
      {
         // Only parse strings of the form hour:minute:hour:minute.
         if(hoursMinutes.matches("[0-2]*[0-9]:[0-5]*[0-9]:[0-2]*[0-9]:[0-5]*[0-9]") == true)
         {
            String[] splitter = hoursMinutes.split(":");

            int fromHour = Integer.valueOf(splitter[0]).intValue();
            int fromMinute = Integer.valueOf(splitter[1]).intValue();
            int toHour = Integer.valueOf(splitter[2]).intValue();
            int toMinute = Integer.valueOf(splitter[3]).intValue();

            splitter = null;
            // fromHour and toHour are reused to hold the minute of the day. For example,
            // "6:30:23:0" gives 390 and 1380.
            fromHour = (fromHour * 60) + fromMinute;
            toHour = (toHour * 60) + toMinute;

            // Check if there is no time interval.
            if(fromHour != toHour)
            {
               // The time interval starts and stops during a single day interval (e.g. 3:22AM to 11:45PM).
               if(fromHour < toHour)
               {
                  // The start is inclusive and the end exclusive. "0:0:6:0" contains minutes 0 to
                  // 359 but not 360.
                  if(minute >= fromHour && minute < toHour)
                  {
                     inInterval = true;
                  }
               }
               // If "from" is a later time than "to", use this conditional statement.
               else
               {
                  // e.g. 11:45PM to 3:22 AM (fromHour > toHour).
                  if(minute >= fromHour || minute < toHour)
                  {
                     // Example: "23:45:3:22" gives from 1425 and to 202. Minutes 1430 and 100 are
                     // inside; 202 is not.
                     inInterval = true;
                  }
               }
            }
         }
      }

      return inInterval;

   } // end isBetweenTheseHours()

   /**
    * Returns the number of seconds left from now until the time passed in.
    * Assumes the string's format is correct.
    *
    * @param startTime The time as hour:minute.
    * @return The number of seconds from now until startTime is reached again.
    */
   public static long getNumSecondsUntilTime(String startTime)
   {
      // Start time arithmetic.
      String[] startTimeToSecond = startTime.split(":");
      // Only the first two fields are read, as hour and minute. startLocationService passes the
      // end half of the off-peak window.
      long startTimeHours = Integer.valueOf(startTimeToSecond[0]).intValue();
      long startTimeMinutes = Integer.valueOf(startTimeToSecond[1]).intValue();
      long secondsFromStartOfDay = (startTimeHours * 3600) + (startTimeMinutes * 60); // Second of the day start time occurs.
      startTimeToSecond = null;

      // Current time arithmetic.
      Calendar cal = Calendar.getInstance();
      int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
      int currentMinute = cal.get(Calendar.MINUTE);
      int currentSecond = cal.get(Calendar.SECOND);
      // Seconds are counted, so the result reaches the exact second of the target minute.
      long currentTimeInSeconds = (hourOfDay * 3600) + (currentMinute * 60) + currentSecond;

      long numSecondsUntilTimeHappens = 0;

      // A target equal to or earlier than now means the same time tomorrow, so the result is
      // always in 1..86400. Example: now 22:00:30 (79230 s) and target "6:0" (21600 s) give 86400
      // - 79230 + 21600 = 28770 s.
      if(secondsFromStartOfDay > currentTimeInSeconds)
      {
         numSecondsUntilTimeHappens = secondsFromStartOfDay - currentTimeInSeconds;
      }
      else
      {
         numSecondsUntilTimeHappens = (24 * 3600 - currentTimeInSeconds) + secondsFromStartOfDay;
      }

      return numSecondsUntilTimeHappens;

   } // end getNumSecondsUntilTime()

   /**
    * A custom Toast. Pass in the Activity, any string resource (e.g R.string.GPS_turned_on) and
    * either Toast.LENGTH_SHORT or Toast.LENGTH_LONG. Passing in anything besides those two constants
    * will result in LENGTH_SHORT being used automatically.
    *
    * @param activity The Activity that is currently active.
    * @param resID    R.string for the text to be displayed.
    * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
    */
   public static void showCustomToast(Activity activity, int resID, int duration)
   {
      // This maps a bad value to a short duration.
      if(!(duration == Toast.LENGTH_SHORT || duration == Toast.LENGTH_LONG))
      {
         duration = Toast.LENGTH_SHORT;
      }

      // Start the custom Toast code.
      LayoutInflater inflater = activity.getLayoutInflater();
      View layout = inflater.inflate(R.layout.custom_toast_layout,
                                     (ViewGroup)activity.findViewById(R.id.ToastLayout));

      TextView text = (TextView)layout.findViewById(R.id.ToastTextView);
      text.setText(resID);

      Toast toast = new Toast(activity.getApplicationContext());
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.setDuration(duration);
      toast.setView(layout);
      toast.show();

   } // end showCustomToast(Activity activity, int resID, int duration)

   /**
    * Pass in the activity and any string (like: "Setting 'near' location 'Work'").
    *
    * @param activity The Activity that is currently active.
    * @param message  The text to be displayed.
    * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
    */
   public static void showCustomToast(Activity activity, String message, int duration)
   {
      // This maps a bad value to a short duration.
      if(!(duration == Toast.LENGTH_SHORT || duration == Toast.LENGTH_LONG))
      {
         duration = Toast.LENGTH_SHORT;
      }

      // Start the custom Toast code.
      LayoutInflater inflater = activity.getLayoutInflater();
      View layout = inflater.inflate(R.layout.custom_toast_layout,
                                    (ViewGroup)activity.findViewById(R.id.ToastLayout));

      TextView text = (TextView)layout.findViewById(R.id.ToastTextView);
      text.setText(message);

      Toast toast = new Toast(activity.getApplicationContext());
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.setDuration(duration);
      toast.setView(layout);
      toast.show();

   } // end showCustomToast(Activity activity, String message, int duration)

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.geonotemenu, menu);

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      Intent i;
      boolean returnValue = true;

      switch (item.getItemId())
      {
         case R.id.GeoNoteMenuAddButton:
            // Show the add new location dialog.
            newLocation();

            break;
         case R.id.GeoNoteMenuAboutButton:
            // Start the about screen.
            i = new Intent(this, AboutScreen.class);
            startActivity(i);

            break;
         case R.id.GeoNoteMenuSettingsButton:
            // Start the Settings activity.
            startActivity(new Intent(this, Settings.class));

            break;
         case R.id.GeoNoteMenuBuyButton:
            // Launch the Android Market download screen directly.
            Uri uri = Uri.parse("market://details?id=com.prilavo.geonotepro");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

            break;
         default:
            returnValue = super.onOptionsItemSelected(item);
            break;

      } // end switch (item.getItemId())

      return returnValue;

   } // end public boolean onOptionsItemSelected(MenuItem item)

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, 
                                   ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);

      AdapterView.AdapterContextMenuInfo info = 
         (AdapterView.AdapterContextMenuInfo) menuInfo;

      // Works only because the titles list is index-aligned with the rows.
      menu.setHeaderTitle(m_locationTitles.get(info.position));

      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.geonotecontextmenu, menu);
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean returnValue = true;

      AdapterView.AdapterContextMenuInfo info = 
         (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

      switch (item.getItemId())
      {
         // SimpleAdapter.getItemId returns the position, so info.id is the row index that
         // editLocation and deleteLocation expect.
         case R.id.GeoNoteContextMenuEditLocationButton:
            // Start the activity, passing in an ID to tap into.
            editLocation((int)info.id);

            break;
         case R.id.GeoNoteContextMenuDeleteLocationButton:
            // Store the index of the location to be deleted, warn the user about it and let them delete it.
            m_deleteLocationIndex = (int)info.id;

            deleteLocation();

            break;
         default:
            returnValue =  super.onContextItemSelected(item);
            break;
      }

      return returnValue;

   } // end public boolean onContextItemSelected(MenuItem item)

   @Override
   public void onAttachedToWindow()
   {
       super.onAttachedToWindow();
       Window window = getWindow();
       // Use a 32-bit window format.
       window.setFormat(PixelFormat.RGBA_8888);
   }

   /**
    * Releases the references held by this activity.
    */
   @Override
   public void onDestroy()
   {
      // The static alarm fields are left untouched, so an armed alarm keeps firing after this
      // activity is destroyed.
      m_db = null;
      m_lv = null;
      m_hashList = null;
      m_locationIDs = null;
      m_locationTitles = null;
      m_prefs = null;

      super.onDestroy();
   }

} // end public class GeoNote extends Activity
