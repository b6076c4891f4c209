/*
 * Tests a location's notes: adding, refusing empty text, the display window and its off-peak
 * warning, editing, copying to another location, and deleting from one location or from all of
 * them. Each test opens a location from the main list, follows EditLocation into EditNote, and
 * feeds the note's result back with giveBack before reading list rows or the database. The main
 * field holds the last main screen opened, for tests that return to it. ShadowManagedDialogs is
 * installed for every test.
 */
package com.prilavo.geonote;

import static com.prilavo.geonote.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: the notes of a location, added, edited, copied and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class NotesTest
{
	/**
	 * Separate holders for main's request to EditLocation and EditLocation's request to EditNote,
	 * so each result returns to its own caller.
	 */
	private final IntentForResult[] locationStarted = new IntentForResult[1];
	private final IntentForResult[] noteStarted = new IntentForResult[1];
	private GeoNote main;

	/** The main screen, then the location in the given row. */
	private EditLocation openLocation(int row)
	{
		main = startMain();
		tapRow((ListView) main.findViewById(R.id.ListView01), row);
		return follow(main, EditLocation.class, locationStarted);
	}

	private static String noteRow(EditLocation edit, int position)
	{
		return row((ListView) edit.findViewById(R.id.EditLocationListView), position, R.id.rowTopNoteLabel, R.id.rowBottomNoteLabel);
	}

	private static int noteCount(EditLocation edit)
	{
		return ((ListView) edit.findViewById(R.id.EditLocationListView)).getAdapter().getCount();
	}

	private static void type(Activity screen, String text)
	{
		((EditText) screen.findViewById(R.id.EditNoteTextEdit)).setText(text);
	}

	private static void pickTime(EditNote note, int buttonId, int hour, int minute)
	{
		click(note, buttonId);
		// The time button opens a TimePickerDialog, which is set and confirmed the way a user
		// would.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void addedNoteIsStoredAndShownWithItsStatus()
	{
		EditLocation edit = openLocation(0);
		// The first-run sample note shows a leaving radius of 100.
		assertEquals("Sample note / (Leaving 100)", noteRow(edit, 0));

		click(edit, R.id.EditLocationAddNoteButton);
		EditNote note = follow(edit, EditNote.class, noteStarted);
		type(note, "Buy milk");
		// Arriving is ticked and the spinner's position 2 then shows as Arriving 200.
		click(note, R.id.EditNoteArrivingCheckbox);
		((Spinner) note.findViewById(R.id.EditNoteIncomingSpinner)).setSelection(2);
		click(note, R.id.EditNoteOneTimeCheckbox);
		click(note, R.id.EditNoteSaveButton);
		giveBack(edit, noteStarted[0], note);

		assertEquals("Buy milk / (Leaving 100, Arriving 200, One time)", noteRow(edit, 1));
		DBAdapter db = new DBAdapter(edit).open();
		// The new note is id 2, since the sample is 1. Its columns hold the default interval text,
		// the incoming radius of 200 and the outgoing radius of 100.
		Cursor c = db.getNote(2);
		assertEquals("D:6:0:23:30", c.getString(1));
		assertEquals(200, c.getInt(3));
		assertEquals(100, c.getInt(4));
		c.close();
		db.close();
	}

	@Test
	public void emptyTextIsRefusedAndCancelLeaves()
	{
		EditLocation edit = openLocation(0);
		shadowOf(edit).clickMenuItem(R.id.EditLocationMenuAddButton);
		EditNote note = follow(edit, EditNote.class, noteStarted);
		click(note, R.id.EditNoteSaveButton);
		assertEquals("Note text is required", toast());
		assertFalse(note.isFinishing());
		click(note, R.id.EditNoteCancelButton);
		// Cancel returns RESULT_CANCELED, so EditLocation adds nothing.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(note).getResultCode());
		assertTrue(note.isFinishing());
	}

	@Test
	public void displayWindowIsStoredWarnsOfOffPeakHoursAndKeepsItsHourWhenReopened()
	{
		EditLocation edit = openLocation(0);
		click(edit, R.id.EditLocationAddNoteButton);
		EditNote note = follow(edit, EditNote.class, noteStarted);
		type(note, "Call home");
		click(note, R.id.EditNoteTimeIntervalCheckbox);
		// A window from 00:30 to 07:00, which overlaps the off-peak hours named in the warning.
		pickTime(note, R.id.EditNotePickStartTime, 0, 30);
		pickTime(note, R.id.EditNotePickEndTime, 7, 0);
		click(note, R.id.EditNoteSaveButton);
		assertEquals("This note will NOT be displayed between the off-peak hours of 12:00 am and  6:00 am", toast());
		// The result carries the picked start and end times, 0:30 and 7:0.
		assertEquals("E:0:30:7:0", shadowOf(note).getResultIntent().getStringExtra("NoteTimeInterval"));
		giveBack(edit, noteStarted[0], note);
		// The window does not appear in the row's status.
		assertEquals("Call home / (Leaving 100)", noteRow(edit, 1));

		// Reopened, its start time picked again without a change; no warning while the off-peak box is unticked.
		prefs().edit().putBoolean("OffPeakHours", false).commit();
		// Off-peak hours are turned off before the note is reopened.
		tapRow((ListView) edit.findViewById(R.id.EditLocationListView), 1);
		note = follow(edit, EditNote.class, noteStarted);
		// The stored start hour of 0 is shown as 12:30 am.
		assertEquals("12:30 am", ((Button) note.findViewById(R.id.EditNotePickStartTime)).getText().toString());
		click(note, R.id.EditNotePickStartTime);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clears earlier toasts so the check below sees only what saving shows.
		ShadowToast.reset();
		click(note, R.id.EditNoteSaveButton);
		assertNull(toast());
		// Confirming the picker without a change keeps 0:30, so hour 0 survives reopening.
		assertEquals("E:0:30:7:0", shadowOf(note).getResultIntent().getStringExtra("NoteTimeInterval"));
	}

	@Test
	public void editedNoteIsSavedAndBackAsksFirst()
	{
		EditLocation edit = openLocation(0);
		tapRow((ListView) edit.findViewById(R.id.EditLocationListView), 0);
		EditNote note = follow(edit, EditNote.class, noteStarted);
		assertEquals("Sample note", ((EditText) note.findViewById(R.id.EditNoteTextEdit)).getText().toString());
		type(note, "Water plants");
		click(note, R.id.EditNoteSaveButton);
		giveBack(edit, noteStarted[0], note);
		assertEquals("Water plants / (Leaving 100)", noteRow(edit, 0));

		longPress((ListView) edit.findViewById(R.id.EditLocationListView), 0, R.id.EditLocationContextMenuEditNoteButton);
		note = follow(edit, EditNote.class, noteStarted);
		type(note, "Feed the cat");
		back(note);
		assertEquals("Save changes?", shadowOf(dialog()).getTitle().toString());
		// Negative discards the change yet still closes the editor.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(note.isFinishing());
		giveBack(edit, noteStarted[0], note);
		assertEquals("Water plants / (Leaving 100)", noteRow(edit, 0));
	}

	@Test
	public void copiedNoteShowsOnTheOtherLocation()
	{
		EditLocation edit = openLocation(0);
		longPress((ListView) edit.findViewById(R.id.EditLocationListView), 0, R.id.EditLocationContextMenuCopyNoteButton);
		// The copy dialog lists the other locations, with Work first.
		assertEquals("Work", dialog().getListView().getAdapter().getItem(0).toString());
		shadowOf(dialog()).clickOnItem(0);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Back from EditLocation, so that main's list can be re-read.
		back(edit);
		giveBack(main, locationStarted[0], edit);
		ListView list = main.findViewById(R.id.ListView01);
		assertEquals("Work / (1 Note, 1 Active)", row(list, 1, R.id.rowTopLocationLabel, R.id.rowBottomLocationLabel));
	}

	@Test
	public void deletedNoteGoesFromThisLocationOrFromAll()
	{
		main = startMain();
		DBAdapter db = new DBAdapter(main).open();
		// The sample note, id 1, is attached to Work too, so both of Home's notes are shared.
		db.insertAssociation(2, 1);
		long other = db.insertNote("D:6:0:23:30", "Shared", 100, 100, 1, 0, 0);
		db.insertAssociation(1, other);
		db.insertAssociation(2, other);
		db.close();
		EditLocation edit = openLocation(0);
		ListView notes = edit.findViewById(R.id.EditLocationListView);

		longPress(notes, 0, R.id.EditLocationContextMenuDeleteNoteButton);
		// The first positive confirms the deletion. The second question appears because the note
		// is on more than one location.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Delete from all locations?", shadowOf(dialog()).getTitle().toString());
		// Negative removes the note from Home only.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, noteCount(edit));

		longPress(notes, 0, R.id.EditLocationContextMenuDeleteNoteButton);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Positive twice removes the shared note from all locations.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, noteCount(edit));

		// Work keeps the sample note alone, and it now stands only there.
		EditLocation work = openLocation(1);
		assertEquals(1, noteCount(work));
		assertEquals("Sample note / (Leaving 100)", noteRow(work, 0));
		longPress((ListView) work.findViewById(R.id.EditLocationListView), 0, R.id.EditLocationContextMenuDeleteNoteButton);
		// A note on only one location is asked about once, with no from-all question.
		assertEquals("Delete this note?", shadowOf(dialog()).getMessage().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, noteCount(work));
	}
}
