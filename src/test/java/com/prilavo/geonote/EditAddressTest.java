package com.prilavo.geonote;

import static com.prilavo.geonote.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 9: setting where a location is, on the map, from GPS, by address or from a contact. */
@RunWith(RobolectricTestRunner.class)
public class EditAddressTest
{
	private static final double LAT = 51.5, LNG = -0.12;
	private final IntentForResult[] started = new IntentForResult[1];

	@Before
	public void runBackgroundWorkInline()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** EditAddress as EditLocation's location button opens it, past the indoors notice. */
	private EditAddress open(double lat, double lng)
	{
		Intent intent = new Intent(app(), EditAddress.class);
		intent.putExtra("LocationTitle", "Home");
		intent.putExtra("LocationLatitude", lat);
		intent.putExtra("LocationLongitude", lng);
		EditAddress screen = Robolectric.buildActivity(EditAddress.class, intent).setup().get();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		return screen;
	}

	private static void tap(MapView map, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static double[] centre(MapView map)
	{
		GeoPoint p = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		return new double[] {p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6};
	}

	@Test
	public void locationOnMapReturnsTheTappedPointWithTheZoomsAccuracy()
	{
		EditAddress screen = open(LAT, LNG);
		click(screen, R.id.RadioLocationOnMap);
		Map map = follow(screen, Map.class, started);
		MapView view = map.findViewById(R.id.mapView);
		assertEquals(16, view.getZoomLevel());
		assertEquals(LAT, centre(view)[0], 1e-5);
		assertEquals(LNG, centre(view)[1], 1e-5);

		// 100 pixels east at zoom 16 is 100 / (256 * 2^16) of 360 degrees of longitude.
		tap(view, view.getWidth() / 2 + 100, view.getHeight() / 2);
		click(map, R.id.MapOKButton);
		giveBack(screen, started[0], map);

		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Bundle b = shadowOf(screen).getResultIntent().getExtras();
		assertEquals(1, b.getInt("RadioButtonChecked"));
		assertEquals(64, b.getInt("UpdatedAccuracy"));
		assertEquals(LAT, b.getDouble("UpdatedLatitude"), 1e-5);
		assertEquals(LNG + 100 * 360.0 / (256 * 65536), b.getDouble("UpdatedLongitude"), 1e-5);
	}

	@Test
	public void mapRevertGoesBackAndCancelLeavesThePlace()
	{
		EditAddress screen = open(LAT, LNG);
		click(screen, R.id.RadioLocationOnMap);
		Map map = follow(screen, Map.class, started);
		MapView view = map.findViewById(R.id.mapView);
		tap(view, 10, 10);
		assertTrue(Math.abs(centre(view)[1] - LNG) > 1e-3);
		click(map, R.id.MapRevertButton);
		assertEquals(LAT, centre(view)[0], 1e-5);
		assertEquals(LNG, centre(view)[1], 1e-5);

		click(map, R.id.MapCancelButton);
		assertTrue(map.isFinishing());
		giveBack(screen, started[0], map);
		assertFalse(screen.isFinishing());
	}
}
