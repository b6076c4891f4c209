package com.prilavo.geonote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class EditLocation extends Activity {

	/**
	 * The request code tells onActivityResult which screen is returning.
	 */
	static final int NEW_NOTE_REQUEST = 0, EDIT_NOTE_REQUEST = 1, EDIT_ADDRESS_REQUEST = 2;
	
	/**
	 * This is static so it can be read outside this activity. It is set true whenever a service
	 * refresh is requested and reset in onCreate.
	 */
	public static boolean m_forceFillObject;
	
	private Button m_addNoteButton, m_saveButton, m_locationButton; 
	private ImageView m_titleImage;
	private ListView m_lv;
	private ArrayList<HashMap<String,String>> m_hashList; 
	private EditText m_titleEditBox;
	private TextView m_locationLabel;
	
	/**
	 * This becomes true once a new location has been inserted because a note was added.
	 */
	private boolean m_boolNewLocationAlreadyStored;
	private Bundle m_receivedBundle;
	
	private int m_curLocationID, m_curAccuracy = 0;
	private String m_curAddress = "";
	private double m_curLatitude = 0.0f, m_curLongitude = 0.0f,
		m_origLatitude = 0.0f, m_origLongitude = 0.0f;
	
	private String m_origTitle = "";
	
	private ArrayList<Integer> m_noteIDs;
	private ArrayList<String> m_noteTexts;
	
	private DBAdapter m_db;
	private SharedPreferences m_prefs;
	private boolean[] m_selectedCopyLocations;
	
    //  This called when activity is first created.
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        //  Sets the view to the xml file
        setContentView(R.layout.editlocationlayout);
        
        //  Set up members for easy access to UI elements
        m_addNoteButton = (Button) findViewById(R.id.EditLocationAddNoteButton);
        m_saveButton = (Button) findViewById(R.id.EditLocationSaveButton);
        m_titleImage = (ImageView) findViewById(R.id.EditLocationImageTitle);
        m_titleEditBox = (EditText) findViewById(R.id.EditLocationTitleEdit);
        m_locationButton = (Button) findViewById(R.id.EditLocationLocationButton);
     
        //  On taller screens there's room to spare, so give the
        //  location button some extra vertical padding
   		DisplayMetrics display = this.getResources().getDisplayMetrics();
		// 12 and 15 are dp values converted to pixels with rounding. At density 1.5 that gives 18
		// px top and 23 px bottom (22.5 + 0.5). Left and right padding become 0.
		if (display.heightPixels > 500) {
			float dip = display.density;
			m_locationButton.setPadding(0, (int)((12 * dip) + 0.5f),
					0, (int)((15 * dip) + 0.5f));
		} 
		
   		//  The label shown above the location button
        m_locationLabel = (TextView)findViewById(R.id.EditLocationLocationText);
        
        m_lv = (ListView) findViewById(R.id.EditLocationListView);
		
        m_db = new DBAdapter(this);
        m_hashList = new ArrayList<HashMap<String,String>>();
        m_noteIDs = new ArrayList<Integer>();
        m_noteTexts = new ArrayList<String>();
        
        //	See if we've received a bundle from someone (typically
        //  the calling activity)
		m_receivedBundle = getIntent().getExtras();
		
		//	Grabs shared preferences for later use
		m_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		//	Initialize a few members
		m_boolNewLocationAlreadyStored = false;
		m_curLatitude = 0;
		m_curLongitude = 0;
		m_curAddress = "";
		m_curAccuracy = 0;
		
		// The static flag is reset each time this screen is created.
		m_forceFillObject = false;	
		
		registerForContextMenu(m_lv);
		
		//	Default label text for the location button
		m_locationLabel.setText(getString(R.string.Location));
		
		//	Fills the screen with the location's data and its notes
		initList();
    }
    
    //  This is called when the screen is killed to 
    //  release resources
    @Override
    public void onDestroy() {
    	
    	// These members are dropped here; the database is opened and closed around each use, so
    	// nothing is left open.
    	m_db = null;
    	m_noteIDs = null;
    	m_noteTexts = null;
    	m_prefs = null;
    	super.onDestroy();
    }
	
    //  Sets up the screen from the received bundle and hooks up
    //  the listeners
	private void initList() {
		
		//	Gets the current location ID from the previous activity
		//	and if the location was newly created, remember the
		//	latitude and longitude
    	m_curLocationID = m_receivedBundle.getInt("LocationID");
    	
    	// -1 marks a location not yet in the database. It has no notes, so the list stays empty.
    	// If "LocationID" is missing, getInt returns 0 and the location is treated as existing.
    	if (m_curLocationID == GeoNote.NEW_LOCATION_ID) {
    		//	If it's a new location, we flit the image across the top
    		//	to 'Add a Location'
			m_titleImage.setImageResource(R.drawable.add_location_title);
    		
    		//	And for better user notification, the location button is greyed out
    		m_locationButton.setTextColor(GeoNote.GEONOTE_GRAY);
    		
    		//	Finally, we tell the user where they can go to set the location
    		m_locationButton.setText(
    				getString(R.string.Press_Here_To_Set_Location));
    		
		} else {
    		//	If it's not a new location, we need to fill the list view
    		m_titleImage.setImageResource(R.drawable.edit_location_title);
    		
    		String l_curLocationTitle = m_receivedBundle.getString("LocationTitle");
    		
    		if (l_curLocationTitle != null && l_curLocationTitle.length() != 0) {
    			//	Put the title of the location in the text box
    			m_titleEditBox.setText(l_curLocationTitle);
    			m_origTitle = l_curLocationTitle;
    		}
    		
    		//	Now get the actual latitude and longitude
        	m_curAddress = m_receivedBundle.getString("LocationAddress");
    		m_curLatitude = m_receivedBundle.getDouble("LocationLatitude");
    		m_curLongitude = m_receivedBundle.getDouble("LocationLongitude");
    		
    		// The originals are kept only for the unsaved-changes check on Back.
    		m_origLatitude = m_curLatitude;
    		m_origLongitude = m_curLongitude;

    		m_curAccuracy = m_receivedBundle.getInt("LocationAccuracy");

    		//	Our button has a transparent background, so text color
    		//	needs to be visible-ish
    		m_locationButton.setTextColor(GeoNote.GEONOTE_BRIGHT_YELLOW);
    		
    		if (m_curAddress.length() > 0) {
    			//	Set the address and that's it
    			m_locationButton.setText(m_curAddress);
    		} else if (m_curLatitude != 0 && m_curLongitude != 0) {
    			//  If there is no address, then set text to
    			//  "lat, lng" format
    			m_locationLabel.setText(
    					getString(R.string.Location_Press_To_Change));
    			
    			// This prints up to ten fraction digits and drops trailing zeros, e.g. 51.5
    			// becomes "51.5". The separator follows the default locale.
    			DecimalFormat df = new DecimalFormat("#.##########");
    			
    			m_locationButton.setText(
    					df.format(m_curLatitude) + ", " +
    					df.format(m_curLongitude));
    		} else {
    			m_locationButton.setTextColor(GeoNote.GEONOTE_GRAY);
        		
        		//	Finally, we tell the user where they can go to set the location
        		m_locationButton.setText(
        				getString(R.string.Press_Here_To_Set_Location));
    		}
    		
    		//	And finally, refresh the notes list
    		refreshNotesList();
		}
        
    	//	Listener for a click on an items in the list
		m_lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				//	Edit a note object when the user clicks on it
				editNote(position);		
    		}
		});
		
		//	Adds a new note
		m_addNoteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {	
				newNote();
			}
		});
				
		//	Saves the location
		m_saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {	
				
				//	Let's create a bundle to send back
	    		Bundle b = new Bundle();
	    		b.putInt("LocationID", m_curLocationID);
	    		b.putString("LocationTitle", m_titleEditBox.getText().toString());
	    		b.putDouble("LocationLatitude", m_curLatitude);
	    		b.putDouble("LocationLongitude", m_curLongitude);
	    		b.putString("LocationAddress", m_curAddress);
	    		b.putInt("LocationAccuracy", m_curAccuracy);
	    		b.putBoolean("LocationAlreadyStored", m_boolNewLocationAlreadyStored);
	    		
				//	Creates an intent, attaches the bundle and
	    		//	sets the state to OK now that we have data
				Intent i = new Intent();
				i.putExtras(b);
				setResult(RESULT_OK, i);
				finish();
			}
		});
		
		//	Allows the user to edit the location
		m_locationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {	
				
				//	Let's create a bundle for the address screen
	    		Bundle b = new Bundle();
	    		// The address screen receives the title and coordinates but not the current
	    		// address.
	    		b.putString("LocationTitle", m_titleEditBox.getText().toString());
	    		b.putDouble("LocationLatitude", m_curLatitude);
	    		b.putDouble("LocationLongitude", m_curLongitude);
	    		
				//	Creates an intent, attaches the bundle and
	    		//	launches the address activity
				Intent intent = new Intent(view.getContext(), EditAddress.class);
				intent.putExtras(b);
				startActivityForResult(intent, EDIT_ADDRESS_REQUEST);	
			}
		});
	}
	
	//	Lets the user create a new note
	private void newNote() {
		
		//	Create a bundle object to send data to the note
		//	editing screen
		Bundle b = new Bundle();
		b.putInt("NoteID", EditNote.NEW_NOTE_ID);

		//	Creates an intent, attaches the bundle and
		//	launches the appropriate activity
		Intent intent = new Intent(this, EditNote.class);
		intent.putExtras(b);
		startActivityForResult(intent, NEW_NOTE_REQUEST);
	}

	//	Lets the user edit the note selected in the list
	private void editNote(int noteListIndex) {
		
		//	Create a bundle object to send data to the note
		//	editing screen
		Bundle b = new Bundle();
		int curNoteID = m_noteIDs.get(noteListIndex).intValue();
		
		//	Get the information for this note from the DB
		m_db.open();
		// The fields are read without moveToFirst, so this relies on getNote returning a cursor
		// already on the note's row. Columns are: 1 interval, 2 text, 3 incoming radius, 4
		// outgoing radius, 5 leaving, 6 arriving, 7 one time.
		Cursor c = m_db.getNote(curNoteID);
		
		//	Add the note information to the bundle
		b.putInt("NoteID", curNoteID);
		b.putString("NoteTimeInterval", c.getString(1));
		b.putString("NoteText", c.getString(2));
		b.putInt("NoteIncomingRadius", c.getInt(3));
		b.putInt("NoteOutgoingRadius", c.getInt(4));
		b.putInt("LeavingChecked", c.getInt(5));
		b.putInt("ArrivingChecked", c.getInt(6));
		b.putInt("OneTimeChecked", c.getInt(7));
		
		c.close();
		m_db.close();

		//	Creates an intent, attaches the bundle and
		//	launches the appropriate activity
		Intent intent = new Intent(this, EditNote.class);
		intent.putExtras(b);
		startActivityForResult(intent, EDIT_NOTE_REQUEST);
	}
	
	//	Lets the user copy the note selected in the list to another
	//	location
	private void copyNote(final int noteListIndex) {

		//	Create memory for array list of locations
		final ArrayList<String> locTitles = new ArrayList<String>();
		final ArrayList<Integer> locIDs = new ArrayList<Integer>(); 
		Cursor l_locations;
		
		//	Get all the location titles
		m_db.open();
		l_locations = m_db.getAllLocationTitles();
		
		//	Collect the IDs and titles of the other locations
		if (l_locations.moveToFirst() == true) {
			do {
				int id = l_locations.getInt(0);
				
				//	Don't add the current location, the one you're
				//	copying the note from
				if (id != m_curLocationID) {
					locIDs.add(id);
					
					String title = l_locations.getString(1);	
					// Locations with an empty title are listed as "<No Name>".
					if (title.length() == 0) {
						title = "<No Name>";
					}
					
					locTitles.add(title);	
				}
			} while (l_locations.moveToNext() == true);
		}
		
		//	Close DB connection
		l_locations.close();
		m_db.close();

		//	Create memory for selectable locations
		m_selectedCopyLocations = new boolean[locTitles.size()]; 
		
		//	Creates the actual dialog to display
		Dialog d = new AlertDialog.Builder(this)
			.setIcon(0)
			.setTitle("Copy to Location:")
            .setMultiChoiceItems(locTitles.toArray(new CharSequence[locTitles.size()]), null,
            		new DialogInterface.OnMultiChoiceClickListener() {
            	public void onClick(DialogInterface dialog, 
            			int which, boolean isChecked) {
            		// which is an index into locTitles. The selection array was sized to match,
            		// and its false defaults agree with passing null as the initially checked
            		// items.
            		m_selectedCopyLocations[which] = isChecked;
 
            	}
            })
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		
            		//	If the user selected somewhere to copy this note to,
            		//	then copy it, provided that this note isn't already
            		//	associated with that location
            		boolean wasAssociationInserted = false;
            		
            		m_db.open();
            		
            		for (int i = 0; i < m_selectedCopyLocations.length; i++) {
            			//	Make sure they actually picked this one
            			if (true == m_selectedCopyLocations[i]) {
            				
            				int locID = locIDs.get(i).intValue();
            				int noteID = m_noteIDs.get(noteListIndex).intValue(); 
            				
            				//	Now, let's make sure this location isn't already
            				//	associated with this note
            				Cursor c = m_db.getAssociatedNotes(locID);
            				boolean associationAlreadyExists = false;
            				
            				if (c.moveToFirst() == true) {
            					do {
            						//	If the current note ID is already
            						//	associated with the current location
            						//	ID, then raise a flag so we don't add
            						//	an association
            						if (c.getInt(1) == noteID) {
            							associationAlreadyExists = true;
            							break;
            						}
            					} while (c.moveToNext() == true);  // end do/while loop
            				}
            				
            				c.close();
            				
            				//	If the association doesn't exist, then 
            				//	add it!
            				if (false == associationAlreadyExists) {
            					m_db.insertAssociation(locID, noteID);
            					wasAssociationInserted = true;
            				}
            			}
            		}
            		
            		m_db.close();
            		
            		//	Flag the change if we actually added an association
            		if (wasAssociationInserted == true) {
            		
	            		//	Tell the Options screen that we made changes to a note
	            		SharedPreferences.Editor editor = m_prefs.edit();
						editor.putBoolean("userMadeChangesToANote", true);
						editor.commit();
            		}
            	}
    	}).create();
		
		//	And finally show the dialog
		d.show();
	}
	
	//	Lets the user delete the note selected in the list
	private void deleteNote(final int noteListIndex) {
	   
		///	Let the user know the gravity of the situation
	    Dialog deleteWarning = new AlertDialog.Builder(this)
	    	.setIcon(0)
	    	.setTitle(getString(R.string.Warning))
	        .setNegativeButton(getString(R.string.No), null)
	        .setMessage(getString(R.string.Delete_Note_Warning))
	        .setPositiveButton(getString(R.string.Yes),
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface arg0, int arg1) {
	                	
	    				if (noteListIndex > -1) {
	    					
	    					final int curNoteID = m_noteIDs.get(noteListIndex).intValue();
	    					
	    					m_db.open();
	    					// Column 0 of this cursor is the association ID and column 1 is the
	    					// location ID.
	    					final Cursor c = m_db.getAssociatedLocations(curNoteID);
	    					
	    					//	If there is more than one location associated with this
	    					//	note, we'll present the user a list asking if they want
	    					//	this note deleted from:
	    					//  1: Only this location
	    					//	2: All locations
	    					if (c.getCount() > 1) {
	    						// The cursor and the open database are both kept alive until one
	    						// of this dialog's buttons runs, and each button closes them. That
	    						// is why the dialog is not cancelable: dismissing it any other way
	    						// would leave both open.
	    						Dialog multipleDeleteWarning = 
	    							new AlertDialog.Builder(EditLocation.this)
							        	.setIcon(0)
							        	.setTitle(
							        			getString(R.string.Delete_From_All_Locations))
					        			.setCancelable(false)
							        	.setMessage(getString(R.string.Delete_Multiple_Note_Warning))
							        	.setPositiveButton(
							        			getString(R.string.All_Locations),
							        			new DialogInterface.OnClickListener() {
							                public void onClick(DialogInterface arg0, int arg1) {
							                	
							                	//	Go through the associations and delete them all
							                	if (c.moveToFirst() == true) {
							                		do {
							                			m_db.deleteAssociation(c.getInt(0));
							                		} while (c.moveToNext() == true);
							                	}
							                	
							                	//	Finally, delete the note itself and update
							                	//	the list view and set off the alarm
							                	m_db.deleteNote(curNoteID);
							                	c.close();
							                	m_db.close();
							                	
					    						updateScreenAndService(false, false);
							                }
							        	})
							        	.setNegativeButton(
							        			getString(R.string.This_Location_Only),
							        			new DialogInterface.OnClickListener() {
							                public void onClick(DialogInterface arg0, int arg1) {
							                	
							                	//	Go through the associations and delete the
							                	//	one that matches our current location ID
							                	if (c.moveToFirst() == true) {
							                		do {
										    			//	If we find the current location in
							                			//	the projection, then delete that
							                			//	association.
							                			if (c.getInt(1) == m_curLocationID) {
							                				// Only this location's link is removed, and the note
							                				// stays for the other locations. One match is enough
							                				// because copyNote never inserts a duplicate pair.
							                				m_db.deleteAssociation(c.getInt(0));
							                				break;
							                			}
							                		} while (c.moveToNext() == true);
							                	}
							                	
							                	//	Clean up, then update the list view
							                	//	and set off the alarm
							                	c.close();
							                	m_db.close();
							                	
					    						updateScreenAndService(false, false);
							                }
							        	})
							        	.create();
	    						
	    						multipleDeleteWarning.show();
	    					} else {    				    			
						    	//	Go through the associations and delete them all
			                	if (c.moveToFirst() == true) {
				    				//	There should really only be one result
				    				//	in this query
			                		m_db.deleteAssociation(c.getInt(0));
			                	}
			                	
	    						//	Delete the association and delete the note, then
	    						//	update the list view and set off the alarm
	    						m_db.deleteNote(curNoteID);
	    						c.close();
	    						m_db.close();
	    						
	    						updateScreenAndService(false, false);
	    					}
	    				}
	                }
	            }).create();
	    deleteWarning.show();
	}
	
	//	Update the info on our main form, possibly restarting the location
	//	service if the time changed
	private void updateScreenAndService(boolean restartLocationService, 
			boolean forceCallFillObjects) {
		
		//	Tell the Options screen that we made changes to a note
		SharedPreferences.Editor editor = m_prefs.edit();
		editor.putBoolean("userMadeChangesToANote", true);
		editor.commit();
		
		//	Refresh the notes list
		refreshNotesList();
		
		//	If the service is switched on, then go ahead
		//	and refresh the service
		if (m_prefs.getBoolean("On", false) == true) {

			//	Tell the service to refill its objects
			SharedPreferences.Editor e = m_prefs.edit();
			// These are committed, and commit writes synchronously, before the service is started
			// below.
			e.putBoolean("resetCallbacks", false);
			e.putBoolean("callFillObjects", true);
			e.commit();
			
			//	Set our static preference that will force the service to refresh
			//	it's object lists
			m_forceFillObject = true;

			//	Let's get the service started
			ComponentName comp = new ComponentName(this.getPackageName(), 
					LocationService.class.getName());
			
			startService(new Intent().setComponent(comp));
			
			// The default values are used only when the preferences have never been set.
			if (restartLocationService == true) {
				//	If we're updating an alarm at this point, we'd also
				//	need to update our location service timer
				GeoNote.startLocationService(this,
						m_prefs.getString("OffPeakHoursFrom", "0:0:6:0"),
						m_prefs.getBoolean("StayOnWhenAsleep", false),
						m_prefs.getInt("StayOnSeekBar", 5));
			}
		} 
	}	
	
	//	Repopulate our main notes list
	private void refreshNotesList() {
		
		//	Clear the display and other lists
		m_hashList.clear();
		m_noteIDs.clear();
		m_noteTexts.clear();

    	int id = -1;
		
		//	Generates a list of all of the Notes associated with this
    	//	location
		m_db.open();
	
		Cursor l_notes = m_db.getAssociatedNotes(m_curLocationID);
	
		if (l_notes.moveToFirst() == true) {
			do {
				id = l_notes.getInt(1);
				
				m_noteIDs.add(id);
				
				Cursor temp = m_db.getNote(id);
				m_noteTexts.add(temp.getString(2));
				temp.close();
				
			} while (l_notes.moveToNext() == true);
		}
		
		l_notes.close();
		
		// Every note gets one row. Its status shows the checked triggers with their radii, or the
		// "not active" string.
		int numNotes = m_noteTexts.size();
		
		boolean leavingChecked = false, arrivingChecked = false, onetimeChecked = false;

		// These are not reset for each note. A stale value from an earlier note is never shown,
		// because a radius is printed only when its box is checked for the current note.
		int leavingMeters = 0, arrivingMeters = 0;
		
		String leavingLC = getString(R.string.Leaving_LC),
			arrivingLC = getString(R.string.Arriving_LC),
			onetimeLC = getString(R.string.One_Time_LC);
		
		for (int i = 0; i < numNotes; i++) {
			leavingChecked = false;
			arrivingChecked = false;
			onetimeChecked = false;
			
			Cursor note = m_db.getNote(m_noteIDs.get(i).intValue());
			
			if (1 == note.getInt(5)) {
				leavingChecked = true;
				
				// With the network service selected, the displayed radius is the service's fixed
				// network radius whatever the note stores. The stored value is not changed.
				if (GeoNote.m_selectedLocationService == GeoNote.NETWORK_LOCATION_SERVICE) {
					leavingMeters = LocationService.MIN_REQUIRED_NETWORK_ACCURACY;
				} else {
					// Leaving shows the outgoing radius (column 4) and arriving shows the incoming
					// radius (column 3).
					leavingMeters = note.getInt(4);
				}
			} 
			
			if (1 == note.getInt(6)) {
				arrivingChecked = true;
				
				if (GeoNote.m_selectedLocationService == GeoNote.NETWORK_LOCATION_SERVICE) {
					arrivingMeters = LocationService.MIN_REQUIRED_NETWORK_ACCURACY;
				} else {
					arrivingMeters = note.getInt(3);
				}
			} 
			
			if (1 == note.getInt(7)) {
				onetimeChecked = true;
			}
			note.close();

			HashMap<String,String> hm = new HashMap<String,String>();

        	hm.put("note", m_noteTexts.get(i));
        	
        	//	Display the status of this Note to the user since they
			//	may not be aware. There are 7 possible statuses:
        	//
        	//	1. Leaving
        	//	2. Arriving
        	//	3. Leaving and Arriving
        	//	4. Leaving and Arriving with One Time
        	//	5. Leaving with One Time
        	//	6. Arriving with One Time
        	//	7. Not active
        	
        	if (true == leavingChecked && true == arrivingChecked) {
        		//	This is case #3 or 4
        		if (true == onetimeChecked) {
        			hm.put("status", "(" + leavingLC +
        					" " + leavingMeters + 
        					", " + arrivingLC + " " + arrivingMeters +
        					", " + onetimeLC + ")");
        		} else {
        			hm.put("status", "(" + leavingLC +
        					" " + leavingMeters + 
        					", " + arrivingLC + " " + arrivingMeters + ")");
        		}
    		} else if (true == leavingChecked && false == arrivingChecked) {
            	//	This is case #1 or 5
        		if (true == onetimeChecked) {
        			hm.put("status", "(" + leavingLC + " " + leavingMeters
        					+ ", " + onetimeLC + ")");
        		} else {
        			hm.put("status", "(" + leavingLC + " " + leavingMeters + ")");
        		}
    		} else if (false == leavingChecked && true == arrivingChecked) {
            	//	This is case #2 or 6
        		if (true == onetimeChecked) {
        			hm.put("status", "(" + arrivingLC +
        					" " + arrivingMeters + ", " + onetimeLC + ")");
        		} else {
        			hm.put("status", "(" + arrivingLC + " " + arrivingMeters + ")");
        		}
        	} else {
        		//	This is case #7
        		hm.put("status", getString(R.string.Not_Active_LC));
        	}
        	
        	m_hashList.add(hm);
		}
		
		//	Don't forget to close the note object database
		m_db.close();

		//	Update the ListView on the form with our hash list
		ListAdapter adapter = new SimpleAdapter(this, m_hashList,
                R.layout.row_note_layout,
                new String[] { "note", "status" },
                new int[] { R.id.rowTopNoteLabel, 
					R.id.rowBottomNoteLabel});
        // A new adapter is built on each refresh from the rebuilt m_hashList.
        m_lv.setAdapter(adapter);
	}
	
	//	Lets us interecept the back button in order to prompt
	//	save notification
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        // Only the first Back press is handled; auto-repeats fall through. Only coordinates and
        // title are compared, because note edits are already written to the database.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
            
        	//	If we've modified the address in any way at all
        	//	let us prompt the user
        	if (m_origLatitude != m_curLatitude || 
    				m_origLongitude != m_curLongitude ||
    				!m_origTitle.equals(m_titleEditBox.getText().toString())) {

        		Dialog savePrompt = new AlertDialog.Builder(this)
                .setIcon(0)
                .setTitle(
                		R.string.Save_Changes)
                .setMessage(
                		R.string.Location_Modified_Want_To_Save)
                .setNegativeButton(
                		R.string.No,
                		new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    	// finish() without setResult returns RESULT_CANCELED to the caller.
                    	finish();
                    }
                })
                .setPositiveButton(
                		R.string.Yes,
                		new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface arg0, int arg1) {
                		//	Let's create a bundle to send back
                		Bundle b = new Bundle();
                		b.putInt("LocationID", m_curLocationID);
                		b.putString("LocationTitle",
                				m_titleEditBox.getText().toString());
                		b.putDouble("LocationLatitude", m_curLatitude);
                		b.putDouble("LocationLongitude", m_curLongitude);
                		b.putString("LocationAddress", m_curAddress);
                		b.putInt("LocationAccuracy", m_curAccuracy);
                		b.putBoolean("LocationAlreadyStored", m_boolNewLocationAlreadyStored);

                		//	Creates an intent, attaches the bundle and
                		//	sets the state to OK now that we have data
                		Intent i = new Intent();
                		i.putExtras(b);
                		setResult(RESULT_OK, i);
                		
                		finish();
                	}
                })
                .create();
        		
        		savePrompt.show();
        		 
                // Returning true consumes Back, so the screen stays open until a dialog button is
                // chosen.
                return true; 
        	}
        }
    	
    	return super.onKeyDown(keyCode, event);    	
    }
	
	//	This is what gets called when the EditAddress or EditNote
	//	activity returns to this parent.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

        //	If an error occurs 
        if (resultCode != RESULT_OK) {
        	// Cancelled results are ignored. Any other result is expected to carry extras.
        	return;
        }

        //	We now have a bundle of data to process
        Bundle b = data.getExtras();

        // Every request code other than EDIT_ADDRESS_REQUEST is handled as a note result.
        if (requestCode == EDIT_ADDRESS_REQUEST) {
	
			//	Get the location information from the bundle
			m_curLatitude = b.getDouble("UpdatedLatitude");
			m_curLongitude = b.getDouble("UpdatedLongitude");
			int radioButtonChecked = b.getInt("RadioButtonChecked");
			
			m_locationButton.setTextColor(GeoNote.GEONOTE_BRIGHT_YELLOW);
			
			// Choices 1 and 2 take coordinates and clear the address. Choice 3 takes the address
			// and zeroes the accuracy. The coordinates above are overwritten for every choice.
			if (1 == radioButtonChecked || 
					2 == radioButtonChecked) {
				
				//	Fix up the text
				if (m_curLatitude != 0 && m_curLongitude != 0) {
	    			
	    			//  If there is no address, then set text to
	    			//  "lat, lng" format
	    			DecimalFormat df = new DecimalFormat("#.##########");
	    			
	    			m_locationButton.setText(
	    					df.format(m_curLatitude) + ", " +
	    					df.format(m_curLongitude));

	    			m_curAddress = "";
	    			m_curAccuracy = b.getInt("UpdatedAccuracy");
				}
			} else if (3 == radioButtonChecked) {
				
				//	Just take the address they've given us
				m_curAddress = b.getString("UpdatedAddress");
				
				// An empty address leaves the previous button text in place.
				if (m_curAddress.length() > 0) {
	    			//	Set the address and that's it
	    			m_locationButton.setText(m_curAddress);
	    		}
				
				m_curAccuracy = 0;	
			}
		} else {
	        	
			//	Get the note information from the bundle
			int l_noteID = b.getInt("NoteID");
			String l_curNoteTimeInterval = b.getString("NoteTimeInterval");
    		if (l_curNoteTimeInterval == null || l_curNoteTimeInterval.length() == 0) {
    			// This is the interval stored when the note screen returns none.
    			l_curNoteTimeInterval = GeoNote.DEFAULT_TIME_INTERVAL_SETTING;
    		}
			String l_curNoteText = b.getString("NoteText");
			if (l_curNoteText == null) {
				l_curNoteText = "";
			}
			int l_curNoteIncoming = b.getInt("NoteIncomingRadius");
			int l_curNoteOutgoing = b.getInt("NoteOutgoingRadius");
			int l_isLeavingChecked = b.getInt("LeavingChecked");
			int l_isArrivingChecked = b.getInt("ArrivingChecked");
			int l_isOneTimeChecked = b.getInt("OneTimeChecked");
			
			//	If this is an existing note, we need to update it
	        if (requestCode == EDIT_NOTE_REQUEST) {
	        	
	        	//	Update this information in the DB
            	m_db.open(); 
            	
            	m_db.updateNote(l_noteID, l_curNoteTimeInterval, l_curNoteText,
            			l_curNoteIncoming, l_curNoteOutgoing, l_isLeavingChecked, 
            			l_isArrivingChecked, l_isOneTimeChecked);
            	
        		m_db.close();
	        }
	
			//	If this is a newly-created note, we need to store it off
	        if (requestCode == NEW_NOTE_REQUEST) {
	        	
	        	//	Place this information in the DB and pull out the
	        	//	generated ID
            	m_db.open(); 
            	
            	// insertNote returns a long ID, and the association is made with that ID.
            	long tempNoteID = m_db.insertNote(l_curNoteTimeInterval, 
            			l_curNoteText, l_curNoteIncoming, l_curNoteOutgoing, 
            			l_isLeavingChecked, l_isArrivingChecked, l_isOneTimeChecked);
            	
            	//	If this was a new location, then store the location
            	//	in the DB as well as make the association
            	//	between the new note and this location
            	
            	if (m_curLocationID == GeoNote.NEW_LOCATION_ID) {
            		//	If it was a brand new object, update its ID
            		//	and update the DB
            		m_curLocationID = (int) m_db.insertLocation(
    						m_titleEditBox.getText().toString(), 
    						m_curLatitude, m_curLongitude, 
    						m_curAddress, m_curAccuracy);
            		
            		m_boolNewLocationAlreadyStored = true;	
            	} 
            	
            	//	Make the association
            	m_db.insertAssociation(m_curLocationID, tempNoteID);
        		
            	m_db.close();  
	        }
	        
	        //	Finally, let's update the screen since we added to the list
	        //	and also restart the update service
    		//	Decide whether to restart the location service and
			//	refresh screen data.  
			boolean shouldWeRestartAlarms = false;
			
			// Each flag defaults to true, so a missing flag counts as a change. The service timing
			// is then restarted unless all three are explicitly reported as false.
			if (b.getBoolean("NoteTimeIntervalWasChanged", true) ||
					b.getBoolean("LeavingCheckedWasChanged", true) ||
					b.getBoolean("ArrivingCheckedWasChanged", true)) {
				
				//	The interval that this object is set for was either
				//	created or changed, so we need to re-adjust
				//	the timing on the location service
				shouldWeRestartAlarms = true;
			}
			
			updateScreenAndService(shouldWeRestartAlarms, shouldWeRestartAlarms);
		}
	}
	
	//	Called upon when the menu button is pushed for the first time
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.editlocationmenu, menu);
        return true;
    }
	
	//	Called upon when an item on the menu is clicked
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean l_booleReturnVal = false;
		
        switch (item.getItemId()) {
        
	        //	Call our add note button
		    case R.id.EditLocationMenuAddButton:
				newNote();
				l_booleReturnVal = true;
				break;
            
            //  View the about screen
		    case R.id.EditLocationMenuAboutButton:
	            Intent i = new Intent(this,AboutScreen.class);
	            startActivity(i);
	            
	            l_booleReturnVal = true;
	            break;	
		    case R.id.EditLocationMenuBuyButton:
	        	// This opens the store listing for the package named in the URI.
	        	Uri uri = Uri.parse("market://details?id=com.prilavo.geonotepro");
				Intent j = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(j);
				
		    	l_booleReturnVal = true;
	        	break;
            default: 
            	l_booleReturnVal = super.onOptionsItemSelected(item);
        } 
        
        return l_booleReturnVal;
    }
	
    // 	Load up the context menu for the main list and allow the user
    //	to copy, delete or edit here
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, 
    		ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	 
    	// The header shows the text of the long-pressed note.
    	menu.setHeaderTitle(m_noteTexts.get(info.position));
        
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.editlocationcontextmenu, menu);
    }
    
	//	Handle context selection
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		
		boolean retVal = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
    	switch (item.getItemId()) {
        
        	//	Delete remindee object
        case R.id.EditLocationContextMenuDeleteNoteButton:
            // SimpleAdapter reports each row's position as its ID, so info.id is the list position
            // that indexes m_noteIDs and m_noteTexts.
            deleteNote((int) info.id);
            
    		retVal = true;
    		break;
    	
         	//	Copy remindee object
        case R.id.EditLocationContextMenuCopyNoteButton:
        	copyNote((int) info.id);
            
        	retVal = true;
        	break;
        	
        case R.id.EditLocationContextMenuEditNoteButton:
        	editNote((int) info.id);
        	
        	retVal = true;
        	break;
        
    	default:
            retVal = super.onContextItemSelected(item);
    		break;
    	}
    	
    	return retVal;
	}

    @Override
    public void onAttachedToWindow() {
           // A 32-bit window format avoids colour banding in gradients.
           super.onAttachedToWindow();
           Window window = getWindow();
           // Eliminates color banding
           window.setFormat(PixelFormat.RGBA_8888);
    }
}
