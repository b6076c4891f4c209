package com.prilavo.geonote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

public class EditNote extends Activity 
{
	/**
	 * Value of the "NoteID" extra that marks a new note; it is passed back unchanged in the result
	 * bundle.
	 */
	static final int NEW_NOTE_ID = -1;
	/**
	 * Also used as a dialog id for showDialog/onCreateDialog, and as the value of
	 * m_timePickerPressed.
	 */
	static final int START_TIME = 1;
	static final int END_TIME = 2;
	
	
	SharedPreferences m_prefs;
	
	
	private ImageView m_titleImage;
	private EditText m_textEditBox;
	private CheckBox m_leavingCheckbox;
	private CheckBox m_arrivingCheckbox;
	private CheckBox m_oneTimeCheckbox;
	private CheckBox m_timeIntervalCheckbox;
	private Button m_PickStartTimeButton;
	private Button m_PickEndTimeButton;
	private Spinner m_outgoingSpinner;
	private Spinner m_incomingSpinner;
	
	private ArrayAdapter<CharSequence> m_outgoingAdapter; 
	private ArrayAdapter<CharSequence> m_incomingAdapter; 
	
	private boolean m_networkServiceIsSelected;
	
	private String m_startTime24 = "0:0";
	private String m_endTime24 = "0:0";
	
	private Button m_saveButton;
	private Button m_cancelButton;

	private TimePickerDialog.OnTimeSetListener m_TimeSetListener;	
	
	private int m_timePickerPressed;
	private int m_curNoteID;
	private Bundle m_receivedBundle;
	
	// these are the original values of the note being edited
	private String m_origText = "";
	private int m_origLeavingChecked = 0;
	private int m_origArrivingChecked = 0;
	private int m_origOneTimeChecked = 0;
	private int m_origOutgoingRadius = 100;
	private int m_origIncomingRadius = 100;
	/**
	 * Matches the defaults set for new notes and for notes with an empty interval, so opening and
	 * leaving such a note unchanged is not reported as an interval change.
	 */
	private String m_origTimeInterval = GeoNote.DEFAULT_TIME_INTERVAL_SETTING;
	
	
   
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
       
        setContentView(R.layout.editnotelayout);
        m_saveButton = (Button) findViewById(R.id.EditNoteSaveButton);
        m_cancelButton = (Button) findViewById(R.id.EditNoteCancelButton);
        m_titleImage = (ImageView) findViewById(R.id.EditNoteImageTitle);
        m_textEditBox = (EditText) findViewById(R.id.EditNoteTextEdit);
        
        m_leavingCheckbox = (CheckBox) findViewById(R.id.EditNoteLeavingCheckbox);
        m_arrivingCheckbox = (CheckBox) findViewById(R.id.EditNoteArrivingCheckbox);
        m_oneTimeCheckbox = (CheckBox) findViewById(R.id.EditNoteOneTimeCheckbox);
        m_timeIntervalCheckbox = (CheckBox) findViewById(R.id.EditNoteTimeIntervalCheckbox); 
        
        m_PickStartTimeButton = (Button) findViewById(R.id.EditNotePickStartTime);
        m_PickEndTimeButton = (Button) findViewById(R.id.EditNotePickEndTime);
        m_outgoingSpinner = (Spinner) findViewById(R.id.EditNoteOutgoingSpinner);
        m_incomingSpinner = (Spinner) findViewById(R.id.EditNoteIncomingSpinner);
        
        m_outgoingAdapter = ArrayAdapter.createFromResource(this, R.array.Distance_List, android.R.layout.simple_spinner_item);
        m_incomingAdapter = ArrayAdapter.createFromResource(this, R.array.Distance_List, android.R.layout.simple_spinner_item);
        
    	m_outgoingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	m_incomingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	
        m_receivedBundle = getIntent().getExtras();
        
        
        
        m_leavingCheckbox.setText(" " + getString( R.string.Leaving_Location));
        m_arrivingCheckbox.setText(" " + getString( R.string.Arriving_at_Location));
        m_oneTimeCheckbox.setText(" " + getString( R.string.Display_One_Time_Only));
        m_timeIntervalCheckbox.setText(" " + getString( R.string.Only_Display_From));

        // all may as well start unchecked 
        m_leavingCheckbox.setChecked(false);
        m_arrivingCheckbox.setChecked(false);
        m_oneTimeCheckbox.setChecked(false);
        m_timeIntervalCheckbox.setChecked(false);
        
        // both start disabled
        m_PickStartTimeButton.setEnabled(false);
        m_PickEndTimeButton.setEnabled(false);
        
        m_outgoingSpinner.setEnabled(false);
        m_incomingSpinner.setEnabled(false);
        m_oneTimeCheckbox.setEnabled(false);
        
        
        m_outgoingSpinner.setAdapter(m_outgoingAdapter);
        m_incomingSpinner.setAdapter(m_incomingAdapter);
        
        
        m_prefs = PreferenceManager.getDefaultSharedPreferences( this );
        
        m_networkServiceIsSelected = false;
        if( GeoNote.NETWORK_LOCATION_SERVICE == GeoNote.m_selectedLocationService)
        {
        	m_networkServiceIsSelected = true;
        }
        
        
    	// getInt returns 0 for a missing key, so a caller that omits "NoteID" gets the edit path
    	// for note 0, not NEW_NOTE_ID. The intent must carry extras or this line fails.
    	m_curNoteID = m_receivedBundle.getInt("NoteID");	
    	
    	// is it a new note?
	    if( NEW_NOTE_ID == m_curNoteID )
	    {
	     	m_titleImage.setImageResource(R.drawable.add_note_title);
	     	
	    	// we will default to leaving checked for new notes
	     	m_leavingCheckbox.setChecked(true);
	     	m_oneTimeCheckbox.setEnabled(true);
	     	
	    	// When the network service is selected the radius spinners stay disabled at the
	    	// service's network radius, and the original radii are what gets saved.
	    	if( m_networkServiceIsSelected )
	    	{
	    		m_outgoingSpinner.setSelection( getSpinnerIndex( LocationService.MIN_REQUIRED_NETWORK_ACCURACY ) );
	    		m_incomingSpinner.setSelection( getSpinnerIndex( LocationService.MIN_REQUIRED_NETWORK_ACCURACY ) );
	    		m_origOutgoingRadius = LocationService.MIN_REQUIRED_NETWORK_ACCURACY;
	    		m_origIncomingRadius = LocationService.MIN_REQUIRED_NETWORK_ACCURACY;
	    	}
	    	else
	    	{
	    		m_outgoingSpinner.setEnabled(true);
	    		// Preference values are strings; a non-numeric value makes parseInt throw. A value
	    		// missing from the spinner list selects 2000.
	    		int outgoingDefault = Integer.parseInt(m_prefs.getString("DefaultOutgoingRadius", "100"));
	    		int incomingDefault = Integer.parseInt(m_prefs.getString("DefaultIncomingRadius", "100"));
	   			
	    		m_outgoingSpinner.setSelection(getSpinnerIndex(outgoingDefault));
	    		m_incomingSpinner.setSelection(getSpinnerIndex(incomingDefault));
	    		m_origOutgoingRadius = outgoingDefault;
	    		m_origIncomingRadius = incomingDefault;
	    	}
	    	// Matches the leaving box checked above, so a new note only counts as modified once
	    	// its text or other fields change.
	    	m_origLeavingChecked = 1;
	    	
	    	// set default time interval
	    	m_PickStartTimeButton.setText( " 6:00 am");
	    	m_PickEndTimeButton.setText("11:30 pm");
	    	
	    	// 24-hour time
	    	m_startTime24 = "6:0";
	    	m_endTime24 = "23:30";
	    	
	    }
	    else
	    {
	    	m_titleImage.setImageResource(R.drawable.edit_note_title);
	    	// fill out the note information received from the calling activity in order to edit the current values
	    	
	    	// make note text visible to user
	    	String curNoteText = m_receivedBundle.getString("NoteText");
	    	if(curNoteText != null)
	    	{
	    		m_textEditBox.setText(curNoteText);
	    		m_origText = curNoteText;
	    	}
	    	
	    	// restore the leaving location checkbox
	    	if(1 == m_receivedBundle.getInt("LeavingChecked"))
	    	{
	    		m_leavingCheckbox.setChecked(true);
	    		if( !m_networkServiceIsSelected )
		    	{
	    			m_outgoingSpinner.setEnabled(true);
		    	}
	    		m_oneTimeCheckbox.setEnabled(true);
	    		m_origLeavingChecked = 1;
	    	}
	    	
	    	// restore the arriving location checkbox
	    	if(1 == m_receivedBundle.getInt("ArrivingChecked"))
	    	{
	    		m_arrivingCheckbox.setChecked(true);
	    		if( !m_networkServiceIsSelected )
		    	{
	    			m_incomingSpinner.setEnabled(true);
		    	}
	    		m_oneTimeCheckbox.setEnabled(true);
	    		m_origArrivingChecked = 1;
	    	}
	    	
	    	// restore the one time checkbox
	    	if(1 == m_receivedBundle.getInt("OneTimeChecked"))
	    	{
	    		m_oneTimeCheckbox.setChecked(true);
	    		m_origOneTimeChecked = 1;
	    	}
	    	
	    	// load up the original values for radius
	    	int outgoingMeters = m_receivedBundle.getInt("NoteOutgoingRadius");
	    	int incomingMeters = m_receivedBundle.getInt("NoteIncomingRadius");
	    	
	    	m_origOutgoingRadius = outgoingMeters;
    		m_origIncomingRadius = incomingMeters;
	    	
	    	// scroll the spinner controls to the saved values for radius
	    	if( m_networkServiceIsSelected )
	    	{
	    		m_outgoingSpinner.setSelection(getSpinnerIndex(LocationService.MIN_REQUIRED_NETWORK_ACCURACY));
	    		m_incomingSpinner.setSelection(getSpinnerIndex(LocationService.MIN_REQUIRED_NETWORK_ACCURACY));
	    	}
	    	else
	    	{
	    		// set radius
	    		m_outgoingSpinner.setSelection(getSpinnerIndex(outgoingMeters));
	    		m_incomingSpinner.setSelection(getSpinnerIndex(incomingMeters));
	    	}
	    	
	    	// configure time interval
	    	String curNoteTimeInterval = m_receivedBundle.getString("NoteTimeInterval");
	    	// With a null interval the times stay "0:0" and the buttons keep their layout text.
	    	if(curNoteTimeInterval != null)
	    	{
	    		// no interval stored yet
	    		if(curNoteTimeInterval.length() == 0)
	    		{
	    	    	// set default time interval
	    	    	m_PickStartTimeButton.setText( " 6:00 am");
	    	    	m_PickEndTimeButton.setText("11:30 pm");
	    	    	
	    	    	// 24-hour time
	    	    	m_startTime24 = "6:0";
	    	    	m_endTime24 = "23:30";
	    		}
	    		else
	    		{
	    			m_origTimeInterval = curNoteTimeInterval;
	    			
		    		// Expects five fields in the order written by getCompleteTimeInterval. Any
		    		// first field other than "E" leaves the window unchecked, but the stored times
		    		// are still shown.
		    		String[] split = curNoteTimeInterval.split(":");
		    		if(split[0].equals("E"))
		    		{
		    			m_timeIntervalCheckbox.setChecked(true);
	    	    		m_PickStartTimeButton.setEnabled(true);
			    		m_PickEndTimeButton.setEnabled(true);
		    		}
		    		
		    		m_PickStartTimeButton.setText( TimePickerPreference.displayTime(Integer.valueOf(split[1]), Integer.valueOf(split[2])) );
		    		
		    		m_PickEndTimeButton.setText(TimePickerPreference.displayTime(Integer.valueOf(split[3]), Integer.valueOf(split[4])) );
	    	    	
		    		// 24-hour time
		    		m_startTime24 = split[1] + ":" + split[2];
		    		m_endTime24 = split[3] + ":" + split[4];
	    		}
	    	}

	    }
    	
    	
	    // add listeners to the various controls and implement their action handling
	    
	    // (1) Save Note
	    m_saveButton.setOnClickListener( new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				String noteText = m_textEditBox.getText().toString();
				
				// Empty text blocks saving; the activity stays open and shows a toast.
				if( noteText.length() != 0 )
				{
					Bundle b = new Bundle();
					
					// make note text available to previous activity via this bundle
					b.putInt("NoteID", m_curNoteID);
					
					b.putString("NoteText", noteText ); 

					// The spinners show the network radius in this mode, so the stored radii are
					// returned instead to keep them from being overwritten.
					if( m_networkServiceIsSelected )
			    	{
						// this didn't change
						b.putInt( "NoteOutgoingRadius",  m_origOutgoingRadius );
						b.putInt( "NoteIncomingRadius",  m_origIncomingRadius );
			    	}
			    	else
			    	{
						b.putInt( "NoteOutgoingRadius",  getRadiusFromSpinner(m_outgoingSpinner.getSelectedItemPosition()) );
						b.putInt( "NoteIncomingRadius",  getRadiusFromSpinner(m_incomingSpinner.getSelectedItemPosition()) );
			    	}
			    
					// checkbox states as 0 / 1
					int leaving = 0;
					int arriving = 0;
					int onetime = 0;
					
					if(m_leavingCheckbox.isChecked()) 
						leaving = 1;
					if(m_arrivingCheckbox.isChecked()) 
						arriving = 1;
					if(m_oneTimeCheckbox.isChecked()) 
						onetime = 1;
					
					b.putInt("LeavingChecked", leaving);
					b.putInt("ArrivingChecked", arriving);
					b.putInt("OneTimeChecked", onetime);
					
					// The WasChanged flags compare against the 0/1 originals captured in onCreate.
					if(m_origLeavingChecked != leaving)
						b.putBoolean("LeavingCheckedWasChanged", true);
					else
						b.putBoolean("LeavingCheckedWasChanged", false);
					if(m_origArrivingChecked != arriving )
						b.putBoolean("ArrivingCheckedWasChanged", true);
					else
						b.putBoolean("ArrivingCheckedWasChanged", false);
					
					
					String completeTimeInterval = getCompleteTimeInterval();
					b.putString("NoteTimeInterval", completeTimeInterval);
					
					if( m_origTimeInterval.equals(completeTimeInterval) )
						b.putBoolean("NoteTimeIntervalWasChanged", false);
					else
						b.putBoolean("NoteTimeIntervalWasChanged", true);
					
					// warn the user if the note display interval overlaps the off-peak hours
					String offPeakHours = m_prefs.getString("OffPeakHoursFrom", "0:0:6:0");
					String startOffPeak, endOffPeak;
					String noteDisplayInterval = m_startTime24 + ":" + m_endTime24;
					boolean result = GeoNote.doTimeIntervalsOverlap( noteDisplayInterval, offPeakHours);
					
					if(m_timeIntervalCheckbox.isChecked() == true && result == true && m_prefs.getBoolean("OffPeakHours", true))
					{
						String[] split = offPeakHours.split(":");
			    		startOffPeak = TimePickerPreference.displayTime(Integer.valueOf(split[0]), Integer.valueOf(split[1]) );
			    		endOffPeak = TimePickerPreference.displayTime(Integer.valueOf(split[2]), Integer.valueOf(split[3]) );

						GeoNote.showCustomToast(EditNote.this, "This note will NOT be displayed between the off-peak hours of " + startOffPeak + " and " + endOffPeak, Toast.LENGTH_LONG );
					}
					
					Intent i = new Intent();
					i.putExtras(b);

					// pass the note back to the calling activity
					setResult(RESULT_OK, i);
					finish();
				}
				else
				{
					GeoNote.showCustomToast(EditNote.this, R.string.Note_Text_Required, Toast.LENGTH_SHORT );
				}
			}
	    } );	
	
	    // (2) Cancel editing and go back to calling activity
	    m_cancelButton.setOnClickListener( new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				 Intent i = new Intent();
				 setResult(RESULT_CANCELED, i);
				 finish();
			}
	    } );
	    
	    
	    // (3) Leaving Location checkbox
	    m_leavingCheckbox.setOnClickListener( new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				if( ((CheckBox)v).isChecked() == true )
				{
					// enable leaving location controls
					if( !m_networkServiceIsSelected )
					{
						m_outgoingSpinner.setEnabled(true );
					}
					
					// make the one time only checkbox available
					m_oneTimeCheckbox.setEnabled(true);
				}
				else
				{
					// disable leaving location controls
					m_outgoingSpinner.setEnabled(false);
					
					// make the one time only checkbox unavailable.
					if( m_arrivingCheckbox.isChecked() == false )
					{
						m_oneTimeCheckbox.setChecked(false);
					    m_oneTimeCheckbox.setEnabled(false);
					}
				}    
			}
	    } );
	    // (4) Arriving Location checkbox
	    m_arrivingCheckbox.setOnClickListener( new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				if( ((CheckBox)v).isChecked() == true )
				{
					// enable arriving location controls
					if( !m_networkServiceIsSelected )
					{
						m_incomingSpinner.setEnabled(true );
					}
					
					// make the one time only checkbox available
					m_oneTimeCheckbox.setEnabled(true);
				}
				else
				{
					// disable arriving location controls
					m_incomingSpinner.setEnabled(false);
					
					// make the one time only checkbox unavailable 
					if( m_leavingCheckbox.isChecked() == false )
					{
						m_oneTimeCheckbox.setChecked(false);
						m_oneTimeCheckbox.setEnabled(false);
					}
				}
			}
	    } );

	    
	    // (5) Set display interval checkbox
	    m_timeIntervalCheckbox.setOnClickListener( new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				// Toggling the window keeps the picked times; only the E/D prefix of the saved
				// interval changes.
				if( ((CheckBox)v).isChecked() == true )
				{
					// enable all time interval controls
					m_PickStartTimeButton.setEnabled(true);
					m_PickEndTimeButton.setEnabled(true);
				}
				else
				{
					m_PickStartTimeButton.setEnabled(false);
					m_PickEndTimeButton.setEnabled(false);
				}
			}
	    } );

	 
	    
	    // (6) Display Interval picker - start time
	    m_PickStartTimeButton.setOnClickListener( new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				// Must be set before showDialog, because both pickers share m_TimeSetListener and
				// it reads this field to decide which time and button to update.
				m_timePickerPressed = START_TIME;
				showDialog(m_timePickerPressed);
			}
	    } );
	    
	    
	    // (7) Display Interval picker - end time
	    m_PickEndTimeButton.setOnClickListener( new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				m_timePickerPressed = END_TIME;
				showDialog(m_timePickerPressed);
			}
	    } );
	    
	   
	    m_TimeSetListener = new TimePickerDialog.OnTimeSetListener() 
	    {
	        public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
	        {
	        	if( START_TIME == m_timePickerPressed)
	        	{
	        		m_startTime24 = hourOfDay +":"+ minute;
	        		String startTime12 = TimePickerPreference.displayTime( hourOfDay, minute );  
	        		m_PickStartTimeButton.setText(startTime12);
	        	}
	        	else if( END_TIME == m_timePickerPressed)
	        	{
	        		m_endTime24 = hourOfDay +":"+ minute;
	        		String endTime12 = TimePickerPreference.displayTime( hourOfDay, minute );  
	        		m_PickEndTimeButton.setText(endTime12);
	        	}
	        }
	    };
    }
    
  @Override
    public void onDestroy()
    {
    
		m_prefs = null;
		super.onDestroy();
	}
    
 
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle b) 
    {
    	  
    	String time = "";
    	int curHour = 0;
    	int curMin = 0;		
    			
    	if( START_TIME == id )
    	{
    		time = m_PickStartTimeButton.getText().toString();
    	}
    	else if( END_TIME == id)
    	{
    		time = m_PickEndTimeButton.getText().toString();
    	}

		int timeLength = time.length();
		if( timeLength != 0 )
		{
			// Button text is expected in the fixed layout that the defaults use, " 6:00 am" or
			// "11:30 pm": hour in chars 0-1 (a leading space for one digit), minutes in chars 3-4,
			// and "am"/"pm" as the last two chars. For "11:30 pm" this reads hour 11 and minute
			// 30, and the 24-hour conversion below makes 23:30; "12:30 am" becomes 0:30.
			String strHour = time.substring(0, 2);
			strHour.trim();
			if( strHour.charAt(0) == ' ' )
			{
				strHour = strHour.substring(1);
			}  
			
			String strMin = time.substring(3, 5);
			
			curHour = Integer.valueOf(strHour);
			
			// convert to 24 hour 
			if( curHour != 12 && time.charAt( timeLength - 2 ) == 'p' )
			{
				curHour += 12;
			}
			else if( curHour == 12 && time.charAt( timeLength - 2 ) == 'a' )
			{
				curHour = 0;
			}
				
			curMin = Integer.valueOf(strMin);
    	}
        // The Activity calls onCreateDialog only the first time an id is shown and reuses that
        // dialog afterwards, so the preset hour and minute come from the button text at the first
        // opening.
        return new TimePickerDialog(this, m_TimeSetListener, curHour, curMin, false);
     
    }
   
    
    /**
     * Builds the stored interval string "E|D:startHour:startMin:endHour:endMin". Minutes are not
     * zero-padded, so the default is "D:6:0:23:30"; "E" means the display window is enabled and
     * "D" means it is ignored.
     */
    private String getCompleteTimeInterval( )
    {
    	if(m_timeIntervalCheckbox.isChecked())
    	{
    		return "E:" + m_startTime24 + ":" +  m_endTime24;
    	}
		else
		{
			return "D:" + m_startTime24 + ":" + m_endTime24;
		}	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // A repeat count of 0 ignores auto-repeated key events from a held Back key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
        {
        	final boolean timeIntervalWasChanged = !m_origTimeInterval.equals( getCompleteTimeInterval( ) );
        	
        	
			//get current values for checkboxes
        	int leaving = 0;
        	int arriving = 0;
        	int onetime = 0;
        	
        	if(m_leavingCheckbox.isChecked() == true)
        		leaving = 1;
        	if(m_arrivingCheckbox.isChecked() == true)
        		arriving = 1;
        	if(m_oneTimeCheckbox.isChecked() == true)
        		onetime = 1;
        	
			// if any of the fields has been updated, alert the user of unsaved data
			if( ( ! m_origText.equals( m_textEditBox.getText().toString() ) ) 
					|| m_origLeavingChecked != leaving 
					|| m_origArrivingChecked != arriving 
					|| m_origOneTimeChecked != onetime 
					|| ( ! m_networkServiceIsSelected && m_origOutgoingRadius != getRadiusFromSpinner( m_outgoingSpinner.getSelectedItemPosition() ) )
					|| ( ! m_networkServiceIsSelected && m_origIncomingRadius != getRadiusFromSpinner( m_incomingSpinner.getSelectedItemPosition() ) )
					|| timeIntervalWasChanged == true
			)
			{
				// create a custom dialog
				AlertDialog saveQueryDialog = new AlertDialog.Builder(EditNote.this)
				.setIcon(0)
				.setTitle(R.string.Save_Changes)
				.setMessage(R.string.Note_Modified_Want_To_Save)
    			
				// NO save button handler
				.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) 
					{
						 Intent i = new Intent();
						 setResult(RESULT_CANCELED, i);
						 finish();
					}
				})
				
				// YES save button handler
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
				{
    				public void onClick(DialogInterface dialog, int whichButton) 
    				{
    					// make sure the note text is not empty
    					
    					String noteText = m_textEditBox.getText().toString();
    					
    					// Same checks and result keys as the Save button. If the text is empty the
    					// dialog closes and the activity remains.
    					if( noteText.length() != 0 )
    					{	
	        				// pass the note back to the calling activity
	        				Bundle b = new Bundle();
	        				b.putInt("NoteID", m_curNoteID);
	        				b.putString("NoteText", noteText ); 
	        				
	        				if( m_networkServiceIsSelected )
	        		    	{	
	        						b.putInt( "NoteOutgoingRadius",  m_origOutgoingRadius );
	        						b.putInt( "NoteIncomingRadius",  m_origIncomingRadius );
	        		    	}
	        		    	else
	        		    	{
	        						b.putInt( "NoteOutgoingRadius",  getRadiusFromSpinner( m_outgoingSpinner.getSelectedItemPosition() ) );
	        						b.putInt( "NoteIncomingRadius",  getRadiusFromSpinner( m_incomingSpinner.getSelectedItemPosition() ) );
	        		    	}
	            			// checkbox states as 0 / 1
	        				int leaving = 0;
	        				int arriving = 0;
	        				int onetime = 0;
	        				
	        				if(m_leavingCheckbox.isChecked()) 
	        					leaving = 1;
	        				if(m_arrivingCheckbox.isChecked()) 
	        					arriving = 1;
	        				if(m_oneTimeCheckbox.isChecked()) 
	        					onetime = 1;
	        				
	        				b.putInt("LeavingChecked", leaving);
	        				b.putInt("ArrivingChecked", arriving);
	        				
	        				if(m_origLeavingChecked != leaving)
	        					b.putBoolean("LeavingCheckedWasChanged", true);
	        				else
	        					b.putBoolean("LeavingCheckedWasChanged", false);
	        				
	        				if(m_origArrivingChecked != arriving)
	        					b.putBoolean("ArrivingCheckedWasChanged", true);
	            			else
	            				b.putBoolean("ArrivingCheckedWasChanged", false);
	        				
	                        b.putInt("OneTimeChecked", onetime);
	                        b.putString("NoteTimeInterval", getCompleteTimeInterval( ) );
	                    
	                        b.putBoolean("NoteTimeIntervalWasChanged", timeIntervalWasChanged);
	                        
	                        
	                    	// warn the user if the note display interval overlaps the off-peak hours
        					String offPeakHours = m_prefs.getString("OffPeakHoursFrom", "0:0:6:0");
        					String startOffPeak, endOffPeak;
        					String noteDisplayInterval = m_startTime24 + ":" + m_endTime24;
        					
        					if(m_timeIntervalCheckbox.isChecked() == true && m_prefs.getBoolean("OffPeakHours", true) && GeoNote.doTimeIntervalsOverlap( noteDisplayInterval, offPeakHours))
        					{
        						String[] split = offPeakHours.split(":");
        			    		startOffPeak = TimePickerPreference.displayTime(Integer.valueOf(split[0]), Integer.valueOf(split[1]) );
        			    		endOffPeak = TimePickerPreference.displayTime(Integer.valueOf(split[2]), Integer.valueOf(split[3]) );

        						GeoNote.showCustomToast(EditNote.this, "This note will NOT be displayed between the off-peak hours of " + startOffPeak + " and " + endOffPeak, Toast.LENGTH_LONG );
        					}
	                        
	        				Intent i = new Intent();
	        				i.putExtras(b);
	
	        				setResult(RESULT_OK, i);
	
	        				finish();
    					}
    					else
    					{
	        				GeoNote.showCustomToast(EditNote.this, R.string.Note_Text_Required, Toast.LENGTH_SHORT );
    					}
       				}
    			})
    			.create();
    			saveQueryDialog.show();
    			// Consumes the key so the activity stays open until a dialog button calls finish.
    			return true;
    		}
		}
        
        return super.onKeyDown(keyCode, event);
    }

    
    @Override
    public void onAttachedToWindow() 
    {
        super.onAttachedToWindow();
        // Gives the window a 32-bit RGBA surface instead of the platform default.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }
    
    
    // maps a radius in meters to its position in the Distance_List spinner
    private int getSpinnerIndex( int radius )
    {
    	int array_index = 0;

    	if( 50 == radius)
    		array_index = 0;
    	else if( 100 == radius)
    		array_index = 1;
    	else if( 200 == radius)
    		array_index = 2;
    	else if( 300 == radius)
    		array_index = 3;
    	else if( 500 == radius)
    		array_index = 4;
    	else if( 1000 == radius)
    		array_index = 5;
    	else if( 2000 == radius)
    		array_index = 6;
    	else
    		array_index = 6;
    	
    	return array_index;
    }
    
    
    // maps a Distance_List spinner position to a radius in meters
    private int getRadiusFromSpinner( int index )
    {
    	int radius = 0;
    	if( 0 == index)
    		radius = 50;
    	else if( 1 == index)
    		radius = 100;
    	else if( 2 == index)
    		radius = 200;
    	else if( 3 == index)
    		radius = 300;
    	else if( 4 == index)
    		radius = 500;
    	else if( 5 == index)
    		radius = 1000;
    	else if( 6 == index)
    		radius = 2000;
    	else
    		radius = 2000;
    	
    	return radius;
    }
    
    

    
    
    // menu handlers
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.editnotemenu, menu);
        return true;
    }
    
  
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean result = true;
        switch( item.getItemId() ) 
        {
            case R.id.EditNoteMenuAboutButton:
            {
            	startActivity(new Intent( this, AboutScreen.class ) );
            }
            break;
            case R.id.EditNoteMenuBuyButton:
            {
		    	Uri uri = Uri.parse("market://details?id=com.prilavo.geonotepro");
		    	Intent i = new Intent(Intent.ACTION_VIEW, uri );
		    	startActivity(i); 
            }
        	break;
            
            default:
            	// Unhandled items go to the superclass, and its answer is returned.
            	result = super.onOptionsItemSelected(item);
                    break;
        }
        return result;
    }
    
    
    /**
     * EditText that draws a ruled line under each text line. It is used from the layout, so it
     * needs the (Context, AttributeSet) constructor.
     */
    public static class LinedEditText extends EditText { 
    	
        private Rect mRect;
        private Paint mPaint;

        public LinedEditText(Context context, AttributeSet attrs) { 
         super(context, attrs); 
         
         mRect = new Rect();
         mPaint = new Paint();
         mPaint.setStyle(Paint.Style.STROKE);
         mPaint.setColor(0xff7d4100);
        } 
        
        

        @Override protected void onDraw(Canvas canvas) { 
        int count = getLineCount();
        // With four or fewer lines, four evenly spaced rules are drawn from the first line's
        // position. The box looks ruled even when empty, and a short note fills the rules.
        if(count <=4)
        {
        	// always draw four lines below the first line's baseline
        	int baseline = getLineBounds(0,mRect) + 4;
        	int hInter = getLineHeight();
         
    		 canvas.drawLine(mRect.left, baseline, mRect.right, baseline, mPaint);
    		 canvas.drawLine(mRect.left, baseline + hInter, mRect.right, baseline + hInter, mPaint);
    		 canvas.drawLine(mRect.left, baseline + hInter * 2, mRect.right, baseline + hInter * 2, mPaint);
    		 canvas.drawLine(mRect.left, baseline + hInter * 3, mRect.right, baseline + hInter * 3, mPaint);
        }
        else
        {	
	         for (int i = 0; i < count; i++) 
	         { 		 
	        	 
	        	 int baseline = getLineBounds(i,mRect) + 4;
	        	 canvas.drawLine(mRect.left, baseline, mRect.right, baseline, mPaint);
	        } 
        }
         // Called after the rules are drawn so the text paints over them.
         super.onDraw(canvas); 
        } 
       } 
}
