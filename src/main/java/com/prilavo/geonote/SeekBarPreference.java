/*
 * Shows a horizontal preference row with a title, a seek bar and an "Nm" readout, and stores a
 * whole number from 5 to 30 in steps of 5. The bar itself runs 0 to 25, so every read adds
 * INTERVAL_SEEKBAR and every write subtracts it. m_oldValue holds the stored value and carries it
 * from onSetInitialValue into onCreateView, and back to the bar when a move is rejected. Each
 * accepted move snaps to a step, updates the readout, commits the int under the preference key and
 * redraws the row.
 */
package com.prilavo.geonote;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener
{
	private TextView m_titleView, m_monitorBox;
	private SeekBar m_seekBar;
	/**
	 * Stored value on the 5..30 scale, not bar progress; it is also the value put back when the
	 * change listener rejects a move.
	 */
	private float m_oldValue = DEFAULT_VALUE;

	public static int MAX_SEEKBAR = 25;
	public static int INTERVAL_SEEKBAR = 5;
	public static int DEFAULT_VALUE = 15;
	/**
	 * Field initializers run after the Preference constructor, so getContext() is already set
	 * here.
	 */
	public float m_pixelScale = getContext().getResources().getDisplayMetrics().density;

	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public SeekBarPreference(Context context)
	{
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// Create the full-width LinearLayout from the various widgets.
		LinearLayout layout = new LinearLayout(getContext());
		layout.setPadding(dip(16), dip(7), dip(3), dip(7));
		layout.setOrientation(LinearLayout.HORIZONTAL);

		m_titleView = new TextView(getContext());
		m_titleView.setText(this.getTitle());
		m_titleView.setTextSize(18);
		m_titleView.setPadding(dip(0), dip(0), dip(7), dip(0));
		m_titleView.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams params_1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params_1.gravity = Gravity.LEFT;
		m_titleView.setLayoutParams(params_1);

		m_seekBar = new SeekBar(getContext()); 
		m_seekBar.setMax(MAX_SEEKBAR);
		// Converts the stored value to bar progress: a stored 15 gives progress 10.
		m_seekBar.setProgress( (int)m_oldValue - INTERVAL_SEEKBAR );
		LinearLayout.LayoutParams params_2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params_2.weight = 1;
		m_seekBar.setOnSeekBarChangeListener(this);
		m_seekBar.setLayoutParams(params_2);

		m_monitorBox = new TextView(getContext());
		m_monitorBox.setTextSize(13);
		m_monitorBox.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		m_monitorBox.setPadding(dip(2), dip(5), dip(0), dip(0));
		int val = m_seekBar.getProgress() + INTERVAL_SEEKBAR;
		// Single-digit values get a leading space so " 5m " and "30m " take the same width in the
		// monospace font.
		if(val<10)
			m_monitorBox.setText(" " + val +"m ");
		else
			m_monitorBox.setText(val +"m ");
		LinearLayout.LayoutParams params_3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params_3.gravity = Gravity.CENTER;
		m_monitorBox.setLayoutParams(params_3);

		layout.addView(m_titleView);
		layout.addView(m_seekBar);
		layout.addView(m_monitorBox);
		layout.setId(android.R.id.widget_frame);

		return layout;
	}

	@Override
	public void onProgressChanged ( SeekBar seekBar, int progress, boolean fromUser )
	{
		// Snaps raw progress to the nearest multiple of 5: progress 12 gives 12/5 = 2.4, which
		// rounds to 2, so progress 10, stored as 15.
		progress = Math.round(((float)progress/INTERVAL_SEEKBAR))*INTERVAL_SEEKBAR;

		// The change listener receives the value that is stored (5..30), the offset added.
		if (!callChangeListener(progress + INTERVAL_SEEKBAR))
		{
			// A rejected value puts the bar back at the last accepted value instead of leaving it
			// where the user dragged it.
			seekBar.setProgress( (int)m_oldValue - INTERVAL_SEEKBAR );
			return;
		}

		seekBar.setProgress(progress);

		// We are adding back the INTERVAL_SEEKBAR so we can put values on the
		// seekBar that are from 5 to 30
		progress += INTERVAL_SEEKBAR;

		m_oldValue = progress;

		if(progress < 10)
			m_monitorBox.setText(" " + progress +"m ");
		else
			m_monitorBox.setText(progress +"m ");

		// Writes the 5..30 value, then notifyChanged asks the preference list to redraw this row.
		updatePreference(progress);
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue ( TypedArray ta, int index )
	{
		int value = ta.getInt(index, DEFAULT_VALUE);
		// Clamps the XML default: above 30 becomes 30, below 5 becomes 5, and anything else
		// rounds to the nearest 5.
		return validateValue(value);
	}

	@Override
	protected void onSetInitialValue ( boolean restoreValue, Object defaultValue )
	{
		int persistedInt; 

		if (restoreValue)
		{
			// Restores the saved int, falling back to 15 when none is stored.
			persistedInt = getPersistedInt(DEFAULT_VALUE);
		}
		else
		{
			persistedInt = (Integer)defaultValue;
		}

		// A fresh default is written at once, so later reads find it in storage.
		if (!restoreValue)
			persistInt(persistedInt);

		m_oldValue = persistedInt;
	}

	@Override
	public void onStartTrackingTouch ( SeekBar seekBar )
	{
	}

	@Override
	public void onStopTrackingTouch ( SeekBar seekBar )
	{
	}

	private int validateValue ( int value )
	{
		// The upper bound is MAX_SEEKBAR plus the offset, 30, the largest value the bar can show.
		if (value > MAX_SEEKBAR + INTERVAL_SEEKBAR) 
		{
			value = MAX_SEEKBAR + INTERVAL_SEEKBAR ;
		}
		else if (value < INTERVAL_SEEKBAR) 
		{
			value = INTERVAL_SEEKBAR;
		}
		else if ((value % INTERVAL_SEEKBAR) != 0) 
		{
			value = Math.round(((float)value/INTERVAL_SEEKBAR))*INTERVAL_SEEKBAR;
		}

		return value;
	}

	private void updatePreference ( int newValue )
	{
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), newValue);
		// commit writes synchronously and notifies any registered shared-preference listeners.
		editor.commit();
	}

	private int dip(int dipValue)
	{
		// Converts density-independent units to pixels, rounding to nearest: at density 1.5,
		// dip(7) is 7*1.5+0.5 = 11.
		return (int) (dipValue * m_pixelScale + 0.5f);
	}
}
