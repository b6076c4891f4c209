/*
 * Preference screen that records whether specific settings changed while it was open, and saves
 * those four flags as booleans when it pauses. Baselines for the seek bar and the off-peak hours
 * are read once in onCreate. The change listener, registered only between onResume and onPause,
 * compares new values against those baselines or toggles a flag for on/off keys. A purchase entry
 * opens a market page.
 */
package com.prilavo.geonote;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Settings extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private SharedPreferences m_prefs;
	private boolean wasStayAwakeChanged;
	private boolean wasStayAwakeSeekBarChanged;
	private boolean wasOffPeakChanged;
	private boolean wasOffPeakHoursChanged;
	private int currentSeekBarValue ;
	private String currentHoursValue;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		addPreferencesFromResource(R.layout.preferenceslayout);
		setContentView(R.layout.settingslayout);

		this.m_prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The baselines use the same fallbacks as the listener below, so a key that is still unset
		// counts as unchanged.
		this.currentSeekBarValue = this.m_prefs.getInt("StayOnSeekBar", 5);
		this.currentHoursValue = this.m_prefs.getString("OffPeakHoursFrom", "0:0:6:0");
		// Flags start false for each activity instance; onResume does not reset them, so changes
		// made across a pause and resume accumulate.
		this.wasStayAwakeChanged = false;
		this.wasStayAwakeSeekBarChanged = false;
		this.wasOffPeakChanged = false;
		this.wasOffPeakHoursChanged = false;

		// if purchase geo note preference clicked
		Preference buyPref = (Preference) findPreference("PurchaseGeoNote");
		buyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// go to market
				Uri uri = Uri.parse("market://details?id=com.prilavo.geonotepro");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return true;
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The listener is active only while the screen is resumed; onPause removes it before
		// saving the flags.
		this.getPreferenceScreen().getSharedPreferences().
		registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		this.getPreferenceScreen().getSharedPreferences().
		unregisterOnSharedPreferenceChangeListener(this);
		// Written on every pause, so the stored flags reflect all changes since onCreate.
		SharedPreferences.Editor editor = this.m_prefs.edit();
		editor.putBoolean("wasStayAwakeSettingChanged", this.wasStayAwakeChanged);
		editor.putBoolean("wasStayAwakeSeekBarChanged", this.wasStayAwakeSeekBarChanged);
		editor.putBoolean("wasOffPeakSettingChanged", this.wasOffPeakChanged);
		editor.putBoolean("wasOffPeakHoursChanged", this.wasOffPeakHoursChanged);
		editor.commit();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		// On/off settings toggle their flag on each change, so switching one on and back off
		// leaves it false.
		if (key.equals("StayOnWhenAsleep"))
			this.wasStayAwakeChanged = !this.wasStayAwakeChanged;
		else if (key.equals("StayOnSeekBar"))
		{
			int changedSeekBarValue = prefs.getInt("StayOnSeekBar", 5);
			// Compared with the onCreate value, so moving the bar away and back to its starting
			// value clears the flag.
			if( this.currentSeekBarValue == changedSeekBarValue)
				this.wasStayAwakeSeekBarChanged = false;
			else
				this.wasStayAwakeSeekBarChanged = true;
		}
		else if (key.equals("OffPeakHours"))
			this.wasOffPeakChanged =  !this.wasOffPeakChanged;
		else if (key.equals("OffPeakHoursFrom"))
		{
			String changedOffPeakHoursValue = prefs.getString(
					"OffPeakHoursFrom", "0:0:6:0");
			// The hours string follows the same rule: "0:0:6:0" set back to itself counts as
			// unchanged.
			if( this.currentHoursValue.equals(changedOffPeakHoursValue) )
				this.wasOffPeakHoursChanged = false;
			else
				this.wasOffPeakHoursChanged = true;
		}
	}
}
