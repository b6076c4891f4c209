/*
 * Starts the launcher's entry activity, checks which splash image it shows, waits in wall-clock
 * time for it to open GeoNote, then checks that it finishes and that the main screen comes up off.
 */
package com.prilavo.geonote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher's SplashScreen opens GeoNote after about 3 s and finishes. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest
{
	@Test
	public void launcherSplashOpensMainScreenAndFinishes() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the package's launcher entry, so this checks which activity
		// the launcher opens.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());

		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		// The default screen is 470 pixels high: above 432, so the 480 image is shown.
		ImageView image = splash.findViewById(R.id.SplashGraphic);
		// The shadow drawable records the resource id it was created from.
		assertEquals(R.drawable.splash480, shadowOf(image.getDrawable()).getCreatedFromResId());

		Intent next = null;
		// Polls every 100 ms of real time, up to 100 times, until an activity start is recorded.
		for (int i = 0; i < 100 && next == null; i++)
		{
			Thread.sleep(100);
			next = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull("GeoNote is opened within 10 s", next);
		assertEquals(GeoNote.class.getName(), next.getComponent().getClassName());
		// Running the main looper's pending work first lets the finish take effect before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());

		GeoNote main = Robolectric.buildActivity(GeoNote.class, next).setup().get();
		Button onOff = main.findViewById(R.id.EnableGeoNoteButton);
		// A fresh main screen shows GeoNote as off.
		assertEquals("GeoNote is Off", onOff.getText().toString());
	}
}
