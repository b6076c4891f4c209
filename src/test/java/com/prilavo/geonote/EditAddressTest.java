/*
 * Drives the EditAddress screen through each way of setting a place: a map tap, a GPS fix, a
 * geocoded address and a contact's postal address. A screen is reached either through the main
 * list and EditLocation or built straight from an intent, and the indoors notice is closed first
 * either way. Results are read from the finishing screen's result intent, whose RadioButtonChecked
 * extra names the way chosen: 1 for the map, 2 for the current location and 3 for an address.
 * Geocoder answers come from ShadowGeocoderByName.ANSWERS, keyed by the exact text typed.
 */
package com.prilavo.geonote;

import static com.prilavo.geonote.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Locale;

/** Job 9: setting where a location is, on the map, from GPS, by address or from a contact. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeocoderByName.class)
public class EditAddressTest
{
	/**
	 * Every opened screen is centred here and every simulated fix reports this point. address()
	 * also gives each match the LNG longitude.
	 */
	private static final double LAT = 51.5, LNG = -0.12;
	/**
	 * One-slot holder passed to follow. Its element is later handed to giveBack to deliver the
	 * started screen's result.
	 */
	private final IntentForResult[] started = new IntentForResult[1];

	private GeoNote main;
	private EditLocation home;
	/**
	 * Kept apart from started because openFromHome leaves two requests open at once: main to
	 * EditLocation here, and EditLocation to EditAddress in started.
	 */
	private final IntentForResult[] homeStarted = new IntentForResult[1];

	@Before
	public void runBackgroundWorkInline()
	{
		// Runs AsyncTask background work on the calling thread instead of a thread pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Lets the screens request location updates without a permission refusal.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// GPS and network providers are both enabled.
		providers(true, true);
	}

	/** EditAddress from Home's location button, past the indoors notice. */
	private EditAddress openFromHome()
	{
		// Row 0 is the first-run Home location. Its request goes into homeStarted so the saved
		// location can later be handed back to main.
		main = startMain();
		tapRow((ListView) main.findViewById(R.id.ListView01), 0);
		home = follow(main, EditLocation.class, homeStarted);
		click(home, R.id.EditLocationLocationButton);
		EditAddress screen = follow(home, EditAddress.class, started);
		// Closes the indoors notice that EditAddress shows when it opens.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		return screen;
	}

	private static void fix(float accuracy, float speed)
	{
		// A GPS fix at LAT, LNG, stamped with the current wall-clock time.
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(LAT);
		loc.setLongitude(LNG);
		loc.setAccuracy(accuracy);
		// A speed of zero is never set, so the fix carries no speed rather than a speed of zero.
		if (speed > 0)
			loc.setSpeed(speed);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		idle();
	}

	private static Address address(String line0, String line1, double lat)
	{
		// EditAddress joins the two address lines with spaces; the first match in the tests
		// becomes "1 Main St Springfield".
		Address a = new Address(Locale.US);
		a.setAddressLine(0, line0);
		a.setAddressLine(1, line1);
		a.setLatitude(lat);
		a.setLongitude(LNG);
		return a;
	}

	private static void find(EditAddress screen, String text)
	{
		// The address option is chosen first so that OK geocodes the typed text.
		click(screen, R.id.RadioAddress);
		((EditText) screen.findViewById(R.id.EditAddressEdit)).setText(text);
		click(screen, R.id.EditAddressOKButton);
	}

	private String homeButton()
	{
		return ((Button) home.findViewById(R.id.EditLocationLocationButton)).getText().toString();
	}

	/** EditAddress as EditLocation's location button opens it, past the indoors notice. */
	private EditAddress open(double lat, double lng)
	{
		// Carries the same three extras EditLocation supplies. The coordinates decide where the
		// map opens.
		Intent intent = new Intent(app(), EditAddress.class);
		intent.putExtra("LocationTitle", "Home");
		intent.putExtra("LocationLatitude", lat);
		intent.putExtra("LocationLongitude", lng);
		// setup runs create, start and resume, so the indoors notice is already showing when
		// clickDialog closes it.
		EditAddress screen = Robolectric.buildActivity(EditAddress.class, intent).setup().get();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		return screen;
	}

	private static void tap(MapView map, float x, float y)
	{
		// A down and an up 50 ms apart at one point. The tests below show the map then moves its
		// centre to that point.
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Two fingers down at (x, y) and 200 pixels right, the second lifted first. */
	private static void pinch(MapView map, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++)
		{
			ids[i].id = i;
			at[i].x = x + 200 * i;
			at[i].y = y;
		}
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the one going down and
		// then up. Both pointers are listed, with a precision of 1 and zeros for the meta, button,
		// device, edge, source and flag values.
		for (int action : new int[] {MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP})
			map.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
					2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// The first finger lifts only after the second, so the whole sequence is one two-finger
		// gesture.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static double[] centre(MapView map)
	{
		// Projects the view's centre pixel to a GeoPoint and turns microdegrees into degrees; for
		// example, 51500000 becomes 51.5.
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
		// A pinch picks no point.
		pinch(view, 10, 10);
		// The longitude is unchanged. Had the pinch counted as a tap at (10, 10), the centre would
		// have moved well west.
		assertEquals(LNG, centre(view)[1], 1e-5);

		// 100 pixels east at zoom 16 is 100 / (256 * 2^16) of 360 degrees of longitude.
		tap(view, view.getWidth() / 2 + 100, view.getHeight() / 2);
		click(map, R.id.MapOKButton);
		giveBack(screen, started[0], map);

		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Bundle b = shadowOf(screen).getResultIntent().getExtras();
		assertEquals(1, b.getInt("RadioButtonChecked"));
		// At zoom 16 the screen reports an accuracy of 64.
		assertEquals(64, b.getInt("UpdatedAccuracy"));
		assertEquals(LAT, b.getDouble("UpdatedLatitude"), 1e-5);
		// 100 * 360 / 16777216 is about 0.00215 degrees east, roughly two hundred times the 1e-5
		// tolerance.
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
		// Revert brings the centre back to where the map opened.
		click(map, R.id.MapRevertButton);
		assertEquals(LAT, centre(view)[0], 1e-5);
		assertEquals(LNG, centre(view)[1], 1e-5);

		click(map, R.id.MapCancelButton);
		assertTrue(map.isFinishing());
		giveBack(screen, started[0], map);
		// A cancelled map leaves EditAddress open for another choice.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void currentLocationFromAStillAccurateFixIsSavedWithTheLocation()
	{
		EditAddress screen = openFromHome();
		click(screen, R.id.RadioCurrentLocation);
		// An 8 m fix with no speed passes the checks that the refusal test below trips.
		fix(8, 0);
		click(screen, R.id.EditAddressOKButton);
		assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra("RadioButtonChecked", 0));
		giveBack(home, started[0], screen);
		assertEquals("51.5, -0.12", homeButton());

		click(home, R.id.EditLocationSaveButton);
		giveBack(main, homeStarted[0], home);
		// Location 1 is Home. Column 2 holds its latitude and column 5 the accuracy of 8 taken
		// from the fix.
		DBAdapter db = new DBAdapter(main).open();
		Cursor c = db.getLocation(1);
		assertEquals(LAT, c.getDouble(2), 1e-9);
		assertEquals(8, c.getInt(5));
		c.close();
		db.close();
	}

	@Test
	public void currentLocationIsRefusedWithoutAFixWithoutAccuracyOrWhileMoving()
	{
		EditAddress screen = open(0, 0);
		click(screen, R.id.RadioCurrentLocation);
		click(screen, R.id.EditAddressOKButton);
		assertEquals("No GPS coverage: the current location is not known", toast());
		// 150 m is refused, where 8 m was accepted.
		fix(150, 0);
		click(screen, R.id.EditAddressOKButton);
		assertEquals("GPS could not report an accurate location", toast());
		// Accurate, but moving at 3 m/s.
		fix(8, 3);
		click(screen, R.id.EditAddressOKButton);
		assertEquals("The current location cannot be set while moving", toast());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void addressFoundOnceIsTakenWhole()
	{
		ShadowGeocoderByName.ANSWERS.put("1 Main St", Arrays.asList(address("1 Main St", "Springfield", 40.1)));
		EditAddress screen = openFromHome();
		find(screen, "1 Main St");
		assertTrue(screen.isFinishing());
		giveBack(home, started[0], screen);
		// The joined address ends in a space, hence the trim.
		assertEquals("1 Main St Springfield", homeButton().trim());
	}

	@Test
	public void severalAddressesArePickedFromAndNoneIsReported()
	{
		ShadowGeocoderByName.ANSWERS.put("Main St", Arrays.asList(
				address("1 Main St", "Springfield", 40.1), address("1 Main St", "Shelbyville", 41.2)));
		EditAddress screen = open(LAT, LNG);
		// There is no ANSWERS entry for this text, so nothing is found.
		find(screen, "Nowhere");
		assertEquals("Could not find address", shadowOf(dialog()).getMessage().toString());
		assertFalse(screen.isFinishing());

		find(screen, "Main St");
		// Each list choice is a match's address lines joined by spaces, with a trailing space.
		assertEquals("1 Main St Shelbyville ", dialog().getListView().getAdapter().getItem(1).toString());
		shadowOf(dialog()).clickOnItem(1);
		Bundle b = shadowOf(screen).getResultIntent().getExtras();
		assertEquals(3, b.getInt("RadioButtonChecked"));
		assertEquals(41.2, b.getDouble("UpdatedLatitude"), 1e-9);
		assertEquals("1 Main St Shelbyville ", b.getString("UpdatedAddress"));
	}

	@Test
	public void contactFillsTheAddressOrHasNone()
	{
		// Contact queries now go to ContactsStub, where only contact 7 has an address.
		Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
		EditAddress screen = open(LAT, LNG);
		click(screen, R.id.EditAddressContactPicker);
		IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());

		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
		// The newline in the stored address becomes a space in the edit box.
		assertEquals("1 Main St Springfield", ((EditText) screen.findViewById(R.id.EditAddressEdit)).getText().toString());

		Uri none = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8");
		// Contact 8 yields no postal row.
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(none));
		assertEquals("This contact has no address", toast());
	}

	@Test
	public void indoorsNoticeStaysAwayOnceItsBoxIsTicked()
	{
		Intent intent = new Intent(app(), EditAddress.class).putExtra("LocationTitle", "Home");
		Robolectric.buildActivity(EditAddress.class, intent).setup();
		assertEquals("Notice", shadowOf(dialog()).getTitle().toString());
		((CheckBox) dialog().findViewById(R.id.IndoorsDoNotDisplayCheckbox)).setChecked(true);
		// Confirming with the box ticked records the choice beyond this activity instance.
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		ShadowAlertDialog.reset();
		Robolectric.buildActivity(EditAddress.class, intent).setup();
		// A new instance shows no notice at all.
		assertEquals(null, dialog());
	}
}
