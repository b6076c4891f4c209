package com.prilavo.geonote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** What the tests do on the screens as a user would, and what they read off them. */
final class Screens
{
	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static void providers(boolean gps, boolean network)
	{
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
	}

	static ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	static GeoNote startMain()
	{
		return Robolectric.buildActivity(GeoNote.class).setup().get();
	}

	/** An off-peak interval "h:m:h:m" from and to the given minutes away from now. */
	static String hoursFromNow(int fromMinutes, int toMinutes)
	{
		Calendar from = Calendar.getInstance();
		from.add(Calendar.MINUTE, fromMinutes);
		Calendar to = Calendar.getInstance();
		to.add(Calendar.MINUTE, toMinutes);
		return from.get(Calendar.HOUR_OF_DAY) + ":" + from.get(Calendar.MINUTE) + ":"
				+ to.get(Calendar.HOUR_OF_DAY) + ":" + to.get(Calendar.MINUTE);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
		idle();
	}

	static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void clickDialog(int whichButton)
	{
		dialog().getButton(whichButton).performClick();
		idle();
	}

	/** The text of the latest toast, custom or plain. */
	static String toast()
	{
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null)
			return null;
		View view = toast.getView();
		TextView text = view == null ? null : (TextView) view.findViewById(R.id.ToastTextView);
		return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** The two lines a list row shows, trimmed and joined by " / ". */
	static String row(ListView list, int position, int topId, int bottomId)
	{
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(topId)).getText() + " / " + ((TextView) v.findViewById(bottomId)).getText().toString().trim();
	}

	/** Presses and releases the Back key. */
	static void back(Activity screen)
	{
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Long-presses a list row and picks an item of the context menu that opens. */
	static void longPress(ListView list, int position, int itemId)
	{
		shadowOf(list).populateItems();
		list.showContextMenuForChild(list.getChildAt(position));
		AlertDialog menu = dialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
		{
			if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getItemId() == itemId)
				shadowOf(menu).clickOnItem(i);
		}
		idle();
	}

	/** Taps a list row. */
	static void tapRow(ListView list, int position)
	{
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Opens the screen the activity started for a result, checking its class. */
	static <T extends Activity> T follow(Activity from, Class<T> screen, IntentForResult[] started)
	{
		started[0] = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started[0].intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started[0].intent).setup().get();
	}

	/** Hands the finished screen's result back to the screen that started it. */
	static void giveBack(Activity from, IntentForResult started, Activity finished)
	{
		shadowOf(from).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}
}
