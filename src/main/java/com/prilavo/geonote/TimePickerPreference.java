/*
 * Preference holding one start and one end time of day in a single string
 * "startHour:startMinute:endHour:endMinute", such as "0:0:6:0". Its row shows From and To buttons;
 * a tap records which button was pressed and opens a dialog whose TimePicker is preloaded from
 * that half of the stored string. onTimeChanged keeps the picked hour and minute, and a positive
 * close replaces only that half and persists the whole string again. getHour and getMinute reread
 * the persisted string on every call, falling back to the cached default, and return -1 when it
 * does not match VALIDATION_EXPRESSION.
 */
package com.prilavo.geonote;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

public class TimePickerPreference extends DialogPreference implements
		TimePicker.OnTimeChangedListener
{
	/**
	 * Each field is a run of allowed leading digits followed by one digit, so unpadded minutes
	 * such as "22:5:6:0" still match.
	 */
	public static final String VALIDATION_EXPRESSION =
		"[0-2]*[0-9]:[0-5]*[0-9]:[0-2]*[0-9]:[0-5]*[0-9]";

	private TimePicker m_tp;
	/**
	 * Shared by the button clicks, onCreateDialogView and onDialogClosed to decide which half of
	 * the string is shown and replaced.
	 */
	private int m_lastButtonPressed;

	private static final int START_BUTTON_ID = 1;	
	private static final int END_BUTTON_ID = 2;

	/**
	 * The last time reported by the picker; onDialogClosed writes these values, not values read
	 * back from the picker.
	 */
	private int m_curChangedHour;
	private int m_curChangedMinute;

	public float m_pixelScale = getContext().getResources().getDisplayMetrics().density;
	/**
	 * Must stay below m_pixelScale: field initializers run in order, and from an earlier position
	 * dip would multiply by a scale of 0.
	 */
	public final int BUTTON_HEIGHT = dip( 35 );
	
	/**
	 * Holds the default only if it passed VALIDATION_EXPRESSION; otherwise it stays null.
	 */
	private String defaultValue;

	private TextView m_startLabel;
	private Button	 m_startButton;
	private TextView m_endLabel;
	private Button	 m_endButton;

	public TimePickerPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}

	public TimePickerPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// Create the full-width LinearLayout from the various widgets.
		LinearLayout layout = new LinearLayout( getContext() );
		layout.setPadding( dip(16), dip(7), dip(3), dip(3) );
		layout.setOrientation( LinearLayout.HORIZONTAL );
		layout.setGravity( Gravity.RIGHT );

		this.m_startLabel = new TextView( getContext() );
		this.m_startLabel.setText( "From:" );
		this.m_startLabel.setTextSize( 18 );
		this.m_startLabel.setPadding( dip(0), dip(0), dip(3), dip(0) );
		this.m_startLabel.setGravity( Gravity.CENTER_VERTICAL );
		LinearLayout.LayoutParams params_1 = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT,
				LayoutParams.FILL_PARENT );
		params_1.gravity = Gravity.RIGHT;
		this.m_startLabel.setLayoutParams(params_1);

		this.m_startButton = new Button( getContext() );
		// The labels come from the persisted string when the view is created; onDialogClosed
		// updates the text after that.
		this.m_startButton.setText( displayTime( getHour(START_BUTTON_ID),
				getMinute(START_BUTTON_ID) ) );
		this.m_startButton.setTextSize( 13 );
		this.m_startButton.setGravity( Gravity.CENTER_VERTICAL );
		LinearLayout.LayoutParams params_2 = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT,
				BUTTON_HEIGHT );
		params_1.gravity = Gravity.RIGHT;
		this.m_startButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_lastButtonPressed = START_BUTTON_ID; 
				// Opens the DialogPreference dialog; the field set just before tells the dialog
				// which time to load.
				showDialog(null);
			}
		});
		this.m_startButton.setLayoutParams( params_2 );

		this.m_endLabel = new TextView( getContext() );
		this.m_endLabel.setText( "To:" );
		this.m_endLabel.setTextSize( 18 );
		this.m_endLabel.setPadding( dip(5), dip(0), dip(3), dip(0) );
		this.m_endLabel.setGravity( Gravity.CENTER_VERTICAL );
		LinearLayout.LayoutParams params_3 = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT,
				LayoutParams.FILL_PARENT );
		params_1.gravity = Gravity.RIGHT;
		this.m_endLabel.setLayoutParams( params_3 );

		this.m_endButton = new Button( getContext() );
		this.m_endButton.setText( displayTime( getHour(END_BUTTON_ID),
				getMinute(END_BUTTON_ID) ) );
		this.m_endButton.setTextSize( 13 );
		this.m_endButton.setGravity( Gravity.CENTER_VERTICAL );
		LinearLayout.LayoutParams params_4 = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT,
				BUTTON_HEIGHT );
		params_1.gravity = Gravity.RIGHT;
		this.m_endButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_lastButtonPressed = END_BUTTON_ID; 
				showDialog(null);
			}
		});
		this.m_endButton.setLayoutParams( params_4 );

		layout.addView( this.m_startLabel );
		layout.addView( this.m_startButton );
		layout.addView( this.m_endLabel );
		layout.addView( this.m_endButton );
		layout.setId( android.R.id.widget_frame );

		return layout;
	}

	@Override
	protected View onCreateDialogView()
	{
		this.m_tp = new TimePicker( getContext() );
		this.m_tp.setOnTimeChangedListener( this );

		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(this.m_tp.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		int hour = getHour( this.m_lastButtonPressed );
		int min  = getMinute( this.m_lastButtonPressed );

		// Both values are -1 when nothing valid is stored, and the picker then keeps its own
		// starting time.
		if( hour>=0 && min>=0)
		{
			this.m_tp.setCurrentHour( hour );
			this.m_tp.setCurrentMinute( min );
		}

		return this.m_tp;
	}

	@Override
	public void onTimeChanged( TimePicker view, int hour, int minute )
	{
		this.m_curChangedHour = hour;
		this.m_curChangedMinute = minute;
	}

	@Override
	protected void onDialogClosed (boolean positiveResult)
	{
		if ( positiveResult )
		{
			// Rereads the stored string so the half not being edited keeps its current value.
			String time = getPersistedString(defaultValue);
			if ( time != null && time.matches( VALIDATION_EXPRESSION ) )
			{
				if( this.m_lastButtonPressed == START_BUTTON_ID )
				{
					// A start edit keeps fields 2 and 3: with "0:0:6:0" stored and 22:30 picked,
					// the result is "22:30:6:0".
					int endAtHour = Integer.valueOf( time.split(":")[2] );
					int endAtMinute = Integer.valueOf( time.split(":")[3] );
					this.m_startButton.setText( displayTime( this.m_curChangedHour,
							this.m_curChangedMinute ) );
					persistString( this.m_curChangedHour + ":" + this.m_curChangedMinute +
							":" + endAtHour + ":" + endAtMinute );
				}
				if( this.m_lastButtonPressed == END_BUTTON_ID )
				{
					// An end edit keeps fields 0 and 1 and replaces the end time in the same way.
					int startFromHour = Integer.valueOf( time.split(":")[0] );
					int startFromMinute = Integer.valueOf( time.split(":")[1] );
					this.m_endButton.setText( displayTime( this.m_curChangedHour,
							this.m_curChangedMinute ) );
					persistString( startFromHour + ":" + startFromMinute +
							":" + this.m_curChangedHour + ":" + this.m_curChangedMinute );
				}
			}
		}
	}

	@Override
	public void setDefaultValue (Object defaultValue)
	{
		super.setDefaultValue(defaultValue);
		// Only a matching string is cached, so getHour and getMinute never fall back to a
		// malformed default.
		if( defaultValue instanceof String && ((String)defaultValue).
				matches(VALIDATION_EXPRESSION) )
			this.defaultValue = (String)defaultValue;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// When restoring, nothing is read here; getHour and getMinute read the stored string when
		// they are called.
		if (!restoreValue)
		{
			setDefaultValue(defaultValue);
			persistString(this.defaultValue);
		}
	}

	private int getHour(int whichButton)
	{
		String time = getPersistedString( this.defaultValue );
		if ( time != null && time.matches( VALIDATION_EXPRESSION ) )
		{
			int hour;
			// Fields 0 and 1 are the start time and 2 and 3 the end time; any button id other than
			// END_BUTTON_ID reads the start.
			if( END_BUTTON_ID == whichButton )
				hour = Integer.valueOf( time.split(":")[2] );
			else
				hour = Integer.valueOf( time.split(":")[0] );

			return hour;
		}
		else
			return -1;
	}
	
	private int getMinute(int whichButton)
	{
		String time = getPersistedString( this.defaultValue );
		if ( time != null && time.matches( VALIDATION_EXPRESSION ) )
		{
			int minute;
			if( END_BUTTON_ID == whichButton )
				minute = Integer.valueOf( time.split(":")[3] );
			else
				minute = Integer.valueOf( time.split(":")[1] );

			return minute;
		}
		else
			return -1;
	}

	/**
	 * Formats a 24-hour time as 12-hour text: hour 0 becomes 12 am, 12 stays 12 pm, and 13 becomes
	 * 1 pm.
	 */
	public static String displayTime( int hour, int minute )
	{
		String suffix;

		if( hour >= 12)
		{
			suffix = " pm";

			if( hour != 12)
				hour -= 12;
		}
		else
		{
			suffix = " am";

			if( hour == 0 )
				hour = 12;
		}

		// Hours below 10 get a leading space and minutes below 10 a leading zero, so (13, 5) gives
		// " 1:05 pm".
		if( hour >= 10 && minute >= 10 )
			return hour + ":" + minute + suffix;
		else if( hour < 10 && minute >= 10 )
			return " " + hour + ":" + minute + suffix;
		else if( hour >= 10 && minute < 10 )
			return hour + ":0" + minute +suffix;
		else if( hour < 10 && minute < 10 )
			return " " + hour + ":0" + minute + suffix;
		else
			return "";
	}

	private int dip(int dipValue)
	{
		// Rounds dp to pixels: at density 2, dip(35) is 70.5, truncated to 70.
		return (int) ( dipValue * this.m_pixelScale + 0.5f );
	}

	private void initialize()
	{
		// persistString and getPersistedString reach storage only when the preference is
		// persistent.
		setPersistent( true );
	}
}
