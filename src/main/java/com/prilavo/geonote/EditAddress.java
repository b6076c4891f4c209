/*
 * Lets the user pick a new location for a note in one of three ways and returns it to the calling
 * activity as extras: a point chosen on the Map activity, the current GPS fix, or a geocoded
 * street address typed in or filled from a contact. While the activity is started, GPS updates
 * feed onLocationChanged, which tracks the best fix under the accuracy tolerance. A self-reposting
 * timer calls timesUp to downgrade the status to poor or no coverage when fixes stop arriving or
 * stop improving. OK dispatches on the checked radio button, and geocoding and map launching run
 * through AsyncTasks whose follow-up steps finish the activity. Each RESULT_OK result carries
 * UpdatedAddress, UpdatedLatitude, UpdatedLongitude, UpdatedAccuracy and RadioButtonChecked (1
 * map, 2 current location, 3 address).
 */
package com.prilavo.geonote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements LocationListener itself so onStart can register this activity for GPS updates and
 * onStop can remove it; only onLocationChanged does work, and the provider and status callbacks
 * are empty.
 */
public class EditAddress extends Activity implements LocationListener {
	/**
	 * Request codes told apart in onActivityResult: 1 for the Map activity, 2 for the contacts
	 * picker.
	 */
	private static final int LOCATION_ON_MAP_REQUEST = 1;
	private static final int CONTACT_PICKER_REQUEST = 2;
	
	/**
	 * Upper bound on the results asked of the geocoder; with more than one result,
	 * checkFoundAddresses shows a choice list.
	 */
	public static final int MAX_ADDRESSES = 5;
	/**
	 * Accuracy in meters that a fix must be below to count as accurate; also the value
	 * m_bestAccuracy is reset to, so any fix under 100 m beats the reset state.
	 */
	public static final int ACCURACY_TOLERANCE = 100;
	/**
	 * Age in milliseconds of the best fix after which a new fix under 50 m replaces it even if it
	 * is less precise.
	 */
	public static final long MILLISECONDS_RESET_ACCURATE_LOCATION = 10000;
	public static final long TIMER_WAIT = 15000;		//Used as the timer interval and for both the NO and POOR GPS COVERAGE checks
	/**
	 * Created on the UI thread with the activity, so m_timer runs there and timesUp can touch
	 * views directly.
	 */
	private Handler m_handler = new Handler();
	
	private Button m_okButton;
	private ImageButton m_contactPicker;
	private Button m_cancelButton;
	private RadioButton m_radioButton1;
	private RadioButton m_radioButton2;
	private RadioButton m_radioButton3;
	private TextView m_gpsAccuracyText;
	private TextView m_noteTitleText;
	private EditText m_addressEdit;
	private Bundle m_receivedBundle;
	
	/**
	 * Set by any fix under the tolerance; required before OK accepts the current location, and
	 * cleared by movement, poor coverage and onStop.
	 */
	private boolean m_wasAccurateLocationFound = false;
	/**
	 * Set by any fix carrying an accuracy; cleared when timesUp sees no fix for longer than
	 * TIMER_WAIT.
	 */
	private boolean m_wasAnyLocationFound = false;
	/**
	 * Set in the poor-coverage branch of timesUp so that onLocationChanged does not overwrite the
	 * poor-coverage text with the acquiring message.
	 */
	private boolean m_isInPoorCoverage = false;
	
	/**
	 * True after a fix reports nonzero speed, and cleared by the next stationary fix; while it is
	 * set, OK refuses the current location.
	 */
	private boolean m_wasDisabledFromMovingAround = false;
	
	/**
	 * Gates timesUp so the timer does nothing between onStop and the end of the next onStart.
	 */
	private boolean m_isOnStartFinished = false;
	
	private double m_receivedLatitude;
	private double m_receivedLongitude;
	/**
	 * Best accuracy in meters among accepted fixes; together with m_bestAccuracyTime it decides
	 * whether a new fix replaces the stored coordinates.
	 */
	private float m_bestAccuracy;
	private long m_bestAccuracyTime;
	private double m_curlatitude;
	private double m_curlongitude;
	private List<Address> m_addresses;
	private Geocoder m_geo;
	private LocationManager m_lm;
	private SharedPreferences m_prefs;
	/**
	 * Time of the newest fix with accuracy, taken from the fix itself; timesUp compares it with
	 * the clock to detect no coverage.
	 */
	private long m_timeOfLastLocation;
	
	
	/**
	 * Reposts itself before calling timesUp, so once posted it fires every TIMER_WAIT ms until
	 * removeCallbacks runs in onStart's GPS-off branch or in onStop.
	 */
	private Runnable m_timer = new Runnable(){
		public void run(){
			m_handler.postDelayed(this, TIMER_WAIT);
			timesUp();
		}
	};
	
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    // The layout gets a minimum width of the screen width less 60 pixels, e.g. 420 px on a 480
	    // px wide screen.
	    int screenWidth = getResources().getDisplayMetrics().widthPixels;
        LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.editaddresslayout, null);
        ll.setMinimumWidth(screenWidth - 60);

        setContentView(ll);
        
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Sets the window's dim amount to 0.75 on the 0-to-1 scale.
        lp.dimAmount = 0.75f;
        getWindow().setAttributes(lp);
       
        //Get objects from main ui
        m_okButton = (Button) findViewById(R.id.EditAddressOKButton);
        m_contactPicker  = (ImageButton) findViewById(R.id.EditAddressContactPicker);
        m_cancelButton = (Button) findViewById(R.id.EditAddressCancelButton);
        m_radioButton1 = (RadioButton) findViewById(R.id.RadioLocationOnMap);
        m_radioButton2 = (RadioButton) findViewById(R.id.RadioCurrentLocation);
        m_radioButton3 = (RadioButton) findViewById(R.id.RadioAddress);
        
        m_radioButton1.setText(" " + getString(R.string.Location_On_Map_CAPS));
        m_radioButton2.setText(" " + getString(R.string.Current_Location_CAPS));
        m_radioButton3.setText(" " + getString(R.string.Address_CAPS));
        
        m_gpsAccuracyText = (TextView) findViewById(R.id.EditAddressGPSAccuracyText);
        m_noteTitleText = (TextView) findViewById(R.id.EditAddressNoteTitle);
        m_addressEdit = (EditText) findViewById(R.id.EditAddressEdit);
        // The address field starts disabled and is enabled only when the address option is chosen,
        // by its radio button or by the contact picker.
        m_addressEdit.setEnabled(false);
        m_receivedBundle = getIntent().getExtras();
        m_lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        m_prefs = PreferenceManager.getDefaultSharedPreferences(this);
        m_addresses = null;
        
        //Get received parameters from the existent note
        m_receivedLatitude =  m_receivedBundle.getDouble("LocationLatitude", 0);
        // Coordinates of the note being edited, defaulting to 0; LoadingMap treats a 0,0 pair as
        // no coordinates received.
        m_receivedLongitude = m_receivedBundle.getDouble("LocationLongitude", 0);
	    m_curlatitude = 0;
	    m_curlongitude = 0;
	    // Starting the best accuracy at the tolerance means the first fix under 100 m is always
	    // taken as best, and starting its time at now lets timesUp measure poor coverage from
	    // activity creation.
	    m_bestAccuracy = ACCURACY_TOLERANCE;
	    m_bestAccuracyTime = System.currentTimeMillis();
	    m_timeOfLastLocation = m_bestAccuracyTime;	//Don't want to declare the zero initial time as unacceptable until a new location is reported
	    
	    String locationTitle = m_receivedBundle.getString("LocationTitle");
	    // The title line changes only for a non-empty title, for example Set "Home" To:, otherwise
	    // the layout's text stays.
	    if(locationTitle != null && locationTitle.length() != 0)
	    	m_noteTitleText.setText(getString(R.string.Set) + " \"" + locationTitle + "\" " + getString(R.string.To) + ":");    
	    
	    //Sets Listeners
	    
		m_okButton.setOnClickListener(new View.OnClickListener() {
            // Dispatches on the checked option: the map is reopened, the current fix is returned
            // only when stationary, found and under the tolerance, and typed text is geocoded;
            // with empty text nothing happens.
            public void onClick(View view) {
            	//GetLocationOnMap
            	if(m_radioButton1.isChecked()){
        			new LoadingMap().execute();	
            	}
            	//GetCurrentLocation
            	else if(m_radioButton2.isChecked()){
            		if(!m_wasDisabledFromMovingAround){
	            		if(m_wasAnyLocationFound){
	            			if(m_wasAccurateLocationFound){
	            				Bundle b = new Bundle();
			                    b.putString("UpdatedAddress", "");
			                    b.putDouble("UpdatedLatitude", m_curlatitude);
			                    b.putDouble("UpdatedLongitude", m_curlongitude);
			                    // Truncates the best accuracy to whole meters, e.g. 37.8 m becomes
			                    // 37.
			                    b.putInt("UpdatedAccuracy", (int)m_bestAccuracy);
			                    b.putInt("RadioButtonChecked", 2);		//Current location
			                    Intent intent = new Intent();
			                    intent.putExtras(b);
			                    setResult(RESULT_OK, intent);
			                    finish();
	            			}
	            			else
	            				GeoNote.showCustomToast(EditAddress.this, R.string.GPS_Could_Not_Report_Accutate_Location, Toast.LENGTH_SHORT);
	            		}
	            		else{
	            			GeoNote.showCustomToast(EditAddress.this, R.string.No_GPS_Coverage_Current_Location, Toast.LENGTH_SHORT);
	            		}	
            		}
            		else{
            			GeoNote.showCustomToast(EditAddress.this, R.string.Current_location_disabled_while_moving, Toast.LENGTH_SHORT);
            		}
            	}
            	else if(m_radioButton3.isChecked()){
            		String addressInput = m_addressEdit.getText().toString();
            		if (addressInput.length() > 0){
            			// The Geocoder must exist before the task starts because doInBackground
            			// reads m_geo; it uses the device's default locale.
            			m_geo = new Geocoder(getApplicationContext(), Locale.getDefault());
            			new FindingAddress().execute(addressInput);
            		}
            	}
            }
        });	
		
		m_cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	Intent i = new Intent();
    	        setResult(RESULT_CANCELED, i);
            	finish();
            }
        });
		// Choosing the map option opens the map at once, without waiting for OK.
		m_radioButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	m_addressEdit.setEnabled(false);
            	new LoadingMap().execute();
            }
        });
		
		m_radioButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	m_addressEdit.setEnabled(false);
            }
        });
		
		m_radioButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	m_addressEdit.setEnabled(true);
            }
        });
		
		// Picking a contact switches to the address option first, so the filled-in text is
		// geocoded when OK is pressed.
		m_contactPicker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_radioButton3.setChecked(true);
				m_addressEdit.setEnabled(true);
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			    startActivityForResult(contactPickerIntent, CONTACT_PICKER_REQUEST);
			}
		});
		
		// The indoor notice shows on each creation until its checkbox is ticked; the preference
		// defaults to true.
		if(m_prefs.getBoolean("showIndoorMessageDialog", true)){
			new AlertDialog.Builder(this)
			.setTitle(R.string.Notice)
			.setView(LayoutInflater.from(this).inflate(R.layout.indoors_msg_layout, (LinearLayout)findViewById(R.id.indoorsLayoutRoot), true))
			.setCancelable(false)
			.setPositiveButton(R.string.OK,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					AlertDialog ad = (AlertDialog)arg0;
					// The checkbox is looked up through the dialog because it belongs to the
					// inflated notice layout; a null lookup leaves the preference unchanged.
					final CheckBox doNotDisplay = (CheckBox)ad.findViewById(R.id.IndoorsDoNotDisplayCheckbox);
					
					if(doNotDisplay != null){
						if(doNotDisplay.isChecked()){
							SharedPreferences.Editor editor = m_prefs.edit();
							editor.putBoolean("showIndoorMessageDialog",false);
							editor.commit();
						}
					}
				}
			})
			.show();
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// With GPS on, removeCallbacks first keeps a single timer chain alive, the timer restarts
		// with no delay so timesUp runs at once, and updates are requested with zero minimum time
		// and distance so every fix reaches onLocationChanged.
		if(m_lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			m_radioButton2.setEnabled(true);
			m_gpsAccuracyText.setText(getString(R.string.Checking_GPS_Coverage));
			m_handler.removeCallbacks(m_timer);
        	m_handler.postDelayed(m_timer, 0);
        	m_lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this);
		}
		else{
			// With GPS off the current-location option is disabled and the timer stopped;
			// m_isOnStartFinished still becomes true below.
			m_handler.removeCallbacks(m_timer);
			m_radioButton2.setEnabled(false);
			m_gpsAccuracyText.setText(getString(R.string.GPS_Disabled));
			m_wasAccurateLocationFound = false;
		}
		m_isOnStartFinished = true;
	}
	
	@Override
	public void onStop(){
		// Stops updates and the timer and clears the found flags, so after a restart the current
		// location must be reacquired before OK accepts it.
		m_lm.removeUpdates(this);
		m_handler.removeCallbacks(m_timer);
		m_isOnStartFinished = false;
		m_wasAnyLocationFound = false;
		m_wasAccurateLocationFound = false;
		super.onStop();
	}
	
	private void timesUp(){	//Timer popping after not receiving updates for long enough period of time.
		// Example: last fix at 10,000 ms and now at 26,000 ms gives 16,000 > 15,000, so no
		// coverage is reported; only the any-found flag is cleared, while the best fix and
		// accurate flag stay.
		if(m_isOnStartFinished){
			long curTime = System.currentTimeMillis();
			m_isInPoorCoverage = false;	//Should be false because we are reassessing current condition
			if((curTime - m_timeOfLastLocation) > TIMER_WAIT){
				m_wasAnyLocationFound = false;
				m_gpsAccuracyText.setText(getString(R.string.No_GPS_Coverage));
			}
			else if((curTime - m_bestAccuracyTime) > TIMER_WAIT){
				m_gpsAccuracyText.setText(getString(R.string.Poor_GPS_Coverage));
				m_wasAccurateLocationFound = false;
				m_bestAccuracy = ACCURACY_TOLERANCE;
				m_isInPoorCoverage = true;
			}
		}
	}
	
	public void onLocationChanged(Location loc) {
		// Fixes without an accuracy are ignored, so they neither count as coverage nor move
		// m_timeOfLastLocation.
		if(loc.hasAccuracy()){
			m_wasAnyLocationFound = true;
			m_timeOfLastLocation = loc.getTime(); 
			// Any nonzero speed marks the device as moving: the best fix is discarded and its time
			// set to now, so the poor-coverage check restarts its 15 s from this moment.
			if(loc.hasSpeed() && loc.getSpeed() != 0){
				m_gpsAccuracyText.setText(R.string.Disabled_When_Moving);
				m_wasAccurateLocationFound = false;
				m_wasDisabledFromMovingAround = true;
				m_bestAccuracy = ACCURACY_TOLERANCE;
				m_bestAccuracyTime = System.currentTimeMillis();
			}
			else{
				// The first stationary fix after movement restores the acquiring text and still
				// goes on to the accuracy test below.
				if(m_wasDisabledFromMovingAround){
					m_wasDisabledFromMovingAround = false;
					m_gpsAccuracyText.setText(getString(R.string.Acquiring_Accurate_Location));
				}
				else if(!m_wasAccurateLocationFound && !m_isInPoorCoverage){
					m_gpsAccuracyText.setText(getString(R.string.Acquiring_Accurate_Location));
				}
				float accuracyMeters = loc.getAccuracy();
				// Example: best 30 m taken at 0 ms; a 45 m fix at 12,000 ms replaces it because 45
				// < 50 and 12,000 > 10,000, while a 45 m fix at 8,000 ms, or a 60 m fix at any
				// time, is not taken as best.
				if(accuracyMeters < ACCURACY_TOLERANCE){
					if( (accuracyMeters < m_bestAccuracy) || 
							(accuracyMeters < 50 && (m_timeOfLastLocation - m_bestAccuracyTime) > MILLISECONDS_RESET_ACCURATE_LOCATION)	)
					{
						m_bestAccuracy = accuracyMeters;
						m_bestAccuracyTime = m_timeOfLastLocation; 
						m_curlatitude = loc.getLatitude();
						m_curlongitude = loc.getLongitude();
						// Values below 10 get one extra space before them, e.g. "within  8 meters"
						// against "within 12 meters".
						if((int)m_bestAccuracy < 10)
							m_gpsAccuracyText.setText(getString(R.string.Accurate_to_within) + "  " + (int)m_bestAccuracy + " "  + getString(R.string.meters));
						else
							m_gpsAccuracyText.setText(getString(R.string.Accurate_to_within) + " " + (int)m_bestAccuracy + " "  + getString(R.string.meters));
					}
					// Any fix under the tolerance marks an accurate location as found, even when
					// it does not replace the best one.
					m_wasAccurateLocationFound = true;
				} 
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		
        // Only RESULT_OK returns are handled; a cancelled map or contact pick leaves this activity
        // open.
        if (resultCode == Activity.RESULT_OK) {     
            Bundle receivedBundle = data.getExtras();
            
            //Returning from location picker
            if(requestCode == LOCATION_ON_MAP_REQUEST){
		    	// If the map reports no change, the activity still finishes below, without a
		    	// result being set in this method.
		    	if(receivedBundle.getBoolean("wasLocationChanged", false)){
                    m_curlatitude = receivedBundle.getDouble("UpdatedLatitude");
            	    m_curlongitude = receivedBundle.getDouble("UpdatedLongitude");
            	    // An accuracy of -1 from the map is returned as 10 m.
            	    int accuracy = receivedBundle.getInt("UpdatedAccuracy");
            	    if( (-1) == accuracy)
            	    	accuracy = 10;
            	    Bundle b = new Bundle();
                    b.putString("UpdatedAddress", "");
                    b.putDouble("UpdatedLatitude", m_curlatitude);
                    b.putDouble("UpdatedLongitude", m_curlongitude);
                    b.putInt("UpdatedAccuracy", accuracy);
                    b.putInt("RadioButtonChecked", 1);
                    Intent intent = new Intent();
                    intent.putExtras(b);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
            //Returning from contacts (contact picker)
            else if(requestCode == CONTACT_PICKER_REQUEST){
            	// The picked contact's id is the last path segment of the returned URI; its first
            	// postal row's formatted address, column 1 of the projection, fills the address
            	// field with newlines turned into spaces, so a two-line address becomes one line.
            	Uri result = data.getData();
                // get the contact id from the Uri
                String id = result.getLastPathSegment();
                // query for the contact's postal address
                String[] projection = {ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS};
                Cursor postals = getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, projection,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=?", new String[]{id}, null);
                // Both branches close the cursor; a contact whose first postal row has an empty
                // formatted address leaves the field unchanged.
                if(postals.getCount() > 0){
                    postals.moveToFirst();
                    String postalData = postals.getString(1);
                    postalData = postalData.replace("\n", " ");
                    postals.close();
                    if(postalData.length() > 0){
                    	m_addressEdit.setText(postalData);
                    }
                }
                else{
                	postals.close();
                	GeoNote.showCustomToast(EditAddress.this, R.string.Contact_Has_Empty_Address, Toast.LENGTH_SHORT);
                }
            }
        }
	}
	
	/**
	 * Acts on the geocoder results left in m_addresses by FindingAddress: null or empty shows an
	 * error and keeps the activity open for another try, one result is returned at once, and
	 * several are offered in a list.
	 */
	private void checkFoundAddresses() {
		Intent i = new Intent();
		int l_addressesSize = 0;
		if(m_addresses != null)
			l_addressesSize = m_addresses.size();
			
		if (l_addressesSize == 0) {
			Dialog addressError = new AlertDialog.Builder(EditAddress.this)
					.setIcon(0)
					.setTitle(getString(R.string.Error))
					.setPositiveButton(getString(R.string.OK), null)
					.setMessage(getString(R.string.Could_not_find_address)).create();
			addressError.show();
		} // there is 1
		else if (l_addressesSize == 1) {
			Address ad = m_addresses.get(0);
			m_curlatitude = ad.getLatitude();
			m_curlongitude = ad.getLongitude();
			String buff = "";
			for (int k=0; k<=ad.getMaxAddressLineIndex(); k++) {
				buff += ad.getAddressLine(k);
				buff += " ";
			}
		    Bundle b = new Bundle();
			b.putString("UpdatedAddress", buff);
		    b.putDouble("UpdatedLatitude", m_curlatitude);
		    b.putDouble("UpdatedLongitude", m_curlongitude);
		    //An address has no accuracy, so it has to be zero for this action
		    b.putInt("UpdatedAccuracy", 0);
		    b.putInt("RadioButtonChecked", 3);
		    i.putExtras(b);
		    setResult(RESULT_OK, i);
			finish();
		}// there are multiple
		else if(l_addressesSize > 1) {
			ArrayList<String> addressStrings = new ArrayList<String>();
			for (int j=0; j<l_addressesSize; j++) {
				Address ad = m_addresses.get(j);
				String buff = "";
				for (int k=0; k<=ad.getMaxAddressLineIndex(); k++) {
					buff += ad.getAddressLine(k);
					buff += " ";
				}
				addressStrings.add(buff);
			}
			// Item i of the list matches index i of m_addresses, so the click handler reads
			// coordinates from the same Address whose text was shown.
			final CharSequence[] items = addressStrings.toArray(new CharSequence[addressStrings.size()]);
	
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Address");
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int i) {
			    	m_curlatitude = m_addresses.get(i).getLatitude();
			    	m_curlongitude = m_addresses.get(i).getLongitude();
			        
			    	Bundle b = new Bundle();
				    b.putString("UpdatedAddress", items[i].toString());
				    b.putDouble("UpdatedLatitude", m_curlatitude);
				    b.putDouble("UpdatedLongitude", m_curlongitude);
				    b.putInt("UpdatedAccuracy", 0);
				    b.putInt("RadioButtonChecked", 3);		//Address was selected
				    
				    Intent intent = new Intent();
				    intent.putExtras(b);
				    setResult(RESULT_OK, intent);
				    finish();
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	/**
	 * Runs the geocoder lookup for the typed text off the UI thread behind a non-cancelable
	 * progress dialog, then hands m_addresses to checkFoundAddresses back on the UI thread.
	 */
	private class FindingAddress extends AsyncTask<String, Void, Void> {	        
        private final ProgressDialog dialog = new ProgressDialog(EditAddress.this);   
        
        // can use UI thread here
                protected void onPreExecute() {
                   this.dialog.setMessage(getString(R.string.Finding_Address));
                   this.dialog.setCancelable(false);
                   this.dialog.show();
                }

           /**
            * Calls getFromLocationName up to five times in total, skipping the remaining calls
            * once one yields a non-empty list; failing calls are only logged, and
            * checkFoundAddresses sees whatever value is left.
            */
           @Override
        protected Void doInBackground(String... args) {
        	try {
				m_addresses = m_geo.getFromLocationName(args[0], EditAddress.MAX_ADDRESSES);
			} catch (IOException e) {
				// An earlier lookup's addresses must not stand for this text.
				m_addresses = null;
				e.printStackTrace();
			}
        	//Retry the lookup a few times while the geocoder returns no result
        	if(m_addresses == null || m_addresses.size() == 0){
        		try {
    				m_addresses = m_geo.getFromLocationName(args[0], EditAddress.MAX_ADDRESSES);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
        	}
        	if(m_addresses == null || m_addresses.size() == 0){
        		try {
    				m_addresses = m_geo.getFromLocationName(args[0], EditAddress.MAX_ADDRESSES);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
        	}
        	if(m_addresses == null || m_addresses.size() == 0){
        		try {
    				m_addresses = m_geo.getFromLocationName(args[0], EditAddress.MAX_ADDRESSES);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
        	}
        	if(m_addresses == null || m_addresses.size() == 0){
        		try {
    				m_addresses = m_geo.getFromLocationName(args[0], EditAddress.MAX_ADDRESSES);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
        	}                      
            return null;
        }             
 
           
                /**
                 * Dismisses the progress dialog before the error, single-result or choice step
                 * runs.
                 */
                protected void onPostExecute(Void unused) {
                   if(this.dialog.isShowing()) 
                this.dialog.dismiss();  
                   EditAddress.this.checkFoundAddresses();   
                   
                }
              } 
    
    /**
     * Prepares the Map activity's extras behind a progress dialog: the note's coordinates if it
     * had any, otherwise the last known GPS location, then the network location, then a fixed
     * default.
     */
    private class LoadingMap extends AsyncTask<String, Void, Void> {	        
        private final ProgressDialog dialog = new ProgressDialog(EditAddress.this);   
        
        // can use UI thread here
                protected void onPreExecute() {
                   this.dialog.setMessage(getString(R.string.Loading_Map));
                   this.dialog.setCancelable(false);
                   this.dialog.show();
                }

           @Override
        protected Void doInBackground(String... args) {
             
        	Bundle b = new Bundle();
            // A 0,0 pair from the incoming note counts as no coordinates; CoordinatesReceived
            // tells the Map activity which case applies.
            if(0 == m_receivedLatitude && 0 == m_receivedLongitude){
            	b.putBoolean("CoordinatesReceived", false);
    		
            	Location loc = m_lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            	if(loc == null){
            		loc = m_lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            		if(loc == null){	//No provider has a last known location, fall back to a default one
            			b.putDouble("LocationLatitude", 42.94502604239242);
            			b.putDouble("LocationLongitude", -76.43039882183075);
            		}
	            	else{
	            		b.putDouble("LocationLatitude", loc.getLatitude());
	            		b.putDouble("LocationLongitude", loc.getLongitude());
	            	}
            	}
            	else{
            		b.putDouble("LocationLatitude", loc.getLatitude());
            		b.putDouble("LocationLongitude", loc.getLongitude());
            	}
    		}
    		else{
    			b.putBoolean("CoordinatesReceived", true);
    			b.putDouble("LocationLatitude", m_receivedLatitude);
    			b.putDouble("LocationLongitude", m_receivedLongitude);
    		}
    		Intent intent = new Intent(EditAddress.this, Map.class);
    		intent.putExtras(b);
    		// The map's answer returns through onActivityResult under LOCATION_ON_MAP_REQUEST.
    		startActivityForResult(intent, LOCATION_ON_MAP_REQUEST);
    		return null;
        }

                /**
                 * Only closes the progress dialog; finishing is left to onActivityResult.
                 */
                protected void onPostExecute(Void unused) {
                   if(this.dialog.isShowing())
                	   this.dialog.dismiss();  
                }
              } 
    
    
	/**
	 * Provider changes are not tracked here; onStart checks whether GPS is enabled on each start.
	 */
	public void onProviderDisabled(String arg0) {		
	}

	public void onProviderEnabled(String arg0) {
	}

	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}
}
