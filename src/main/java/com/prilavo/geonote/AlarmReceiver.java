package com.prilavo.geonote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm armed by GeoNote, BootupReceiver and LocationService. It holds the wake lock
 * and starts LocationService, which releases the lock once a round of location checks is done.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		LocationService.acquireStaticLock(context);
		context.startService(new Intent(context, LocationService.class));
	}
}
