/*
 * Covers adding, editing and deleting locations from the main list. Each path delivers the
 * editor's result back to the main screen and then re-reads the list rows. A one-slot holder keeps
 * the EditLocation request so giveBack can answer it. Deletion is also checked in the database.
 */
package com.prilavo.geonote;

import static com.prilavo.geonote.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 5 to 7: add, edit and delete a location from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest
{
	private final IntentForResult[] started = new IntentForResult[1];

	/**
	 * A main-list row's two labels, in the "Title / (counts)" form asserted below.
	 */
	private static String rowOf(ListView list, int position)
	{
		return row(list, position, R.id.rowTopLocationLabel, R.id.rowBottomLocationLabel);
	}

	@Test
	public void addedLocationIsListed()
	{
		GeoNote main = startMain();
		click(main, R.id.AddLocationButton);
		EditLocation edit = follow(main, EditLocation.class, started);
		// A new location has no place set yet.
		assertEquals("Press here to set location", ((Button) edit.findViewById(R.id.EditLocationLocationButton)).getText().toString());
		((EditText) edit.findViewById(R.id.EditLocationTitleEdit)).setText("Gym");
		click(edit, R.id.EditLocationSaveButton);
		giveBack(main, started[0], edit);

		ListView list = main.findViewById(R.id.ListView01);
		// The two first-run rows plus Gym, which is appended last.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Gym / (0 Notes)", rowOf(list, 2));
	}

	@Test
	public void newLocationSavedAfterItsFirstNoteIsStoredOnce()
	{
		GeoNote main = startMain();
		// The menu's add item opens the same empty editor as the add button.
		shadowOf(main).clickMenuItem(R.id.GeoNoteMenuAddButton);
		EditLocation edit = follow(main, EditLocation.class, started);
		IntentForResult[] noteStarted = new IntentForResult[1];
		click(edit, R.id.EditLocationAddNoteButton);
		EditNote note = follow(edit, EditNote.class, noteStarted);
		((EditText) note.findViewById(R.id.EditNoteTextEdit)).setText("Stretch");
		click(note, R.id.EditNoteSaveButton);
		// The note is saved while its location is still unsaved.
		giveBack(edit, noteStarted[0], note);
		((EditText) edit.findViewById(R.id.EditLocationTitleEdit)).setText("Gym");
		click(edit, R.id.EditLocationSaveButton);
		giveBack(main, started[0], edit);

		ListView list = main.findViewById(R.id.ListView01);
		assertEquals(3, list.getAdapter().getCount());
		// Three rows, not four: saving the note did not store the location a second time, and the
		// note stayed with Gym.
		assertEquals("Gym / (1 Note, 1 Active)", rowOf(list, 2));
	}

	@Test
	public void editedLocationIsSavedFromSaveOrFromBack()
	{
		GeoNote main = startMain();
		ListView list = main.findViewById(R.id.ListView01);
		// Row 1 is Work.
		tapRow(list, 1);
		EditLocation edit = follow(main, EditLocation.class, started);
		EditText name = edit.findViewById(R.id.EditLocationTitleEdit);
		assertEquals("Work", name.getText().toString());
		name.setText("Office");
		click(edit, R.id.EditLocationSaveButton);
		giveBack(main, started[0], edit);
		assertEquals("Office / (0 Notes)", rowOf(list, 1));

		// Back without a change closes at once; with one it asks first.
		longPress(list, 1, R.id.GeoNoteContextMenuEditLocationButton);
		edit = follow(main, EditLocation.class, started);
		ShadowAlertDialog.reset();
		back(edit);
		// With nothing changed, Back closes without asking.
		assertNull(dialog());
		assertTrue(edit.isFinishing());

		tapRow(list, 1);
		edit = follow(main, EditLocation.class, started);
		((EditText) edit.findViewById(R.id.EditLocationTitleEdit)).setText("Studio");
		back(edit);
		// With a change, Back asks first, and yes saves.
		assertEquals("Save changes?", shadowOf(dialog()).getTitle().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		giveBack(main, started[0], edit);
		assertEquals("Studio / (0 Notes)", rowOf(list, 1));
	}

	@Test
	public void deletedLocationTakesItsOwnNotesButNotSharedOnes()
	{
		GeoNote main = startMain();
		DBAdapter db = new DBAdapter(main).open();
		// A note shared by Home and Work, besides Home's own sample note.
		long shared = db.insertNote("D:6:0:23:30", "Shared", 100, 100, 1, 0, 0);
		db.insertAssociation(1, shared);
		db.insertAssociation(2, shared);
		db.close();

		ListView list = main.findViewById(R.id.ListView01);
		longPress(list, 0, R.id.GeoNoteContextMenuDeleteLocationButton);
		assertEquals("Delete this location and the notes that no other location uses?", shadowOf(dialog()).getMessage().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		// Home is gone along with its sample note, while Work keeps the shared note.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Work / (1 Note, 1 Active)", rowOf(list, 0));
		db.open();
		Cursor notes = db.getAllNotes();
		assertEquals(1, notes.getCount());
		notes.moveToFirst();
		// Column 2 holds the note text; only the shared note remains.
		assertEquals("Shared", notes.getString(2));
		notes.close();
		db.close();
	}
}
