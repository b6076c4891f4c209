/*
 * Acts as a contacts provider for tests. Each query returns an empty cursor with the caller's
 * projection, except that a first selection argument of "7" adds one home postal row. Insert,
 * update and delete change nothing.
 */
package com.prilavo.geonote;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

/** Host part: the phone's contacts, of which contact 7 alone has a postal address. */
public class ContactsStub extends ContentProvider
{
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
	{
		MatrixCursor postals = new MatrixCursor(projection);
		// There must be at least one selection argument. The row's two values fill the projection
		// by position, with the type first, so the projection needs exactly those two columns.
		if ("7".equals(args[0]))
			postals.addRow(new Object[] {StructuredPostal.TYPE_HOME, "1 Main St\nSpringfield"});
		return postals;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return 0;
	}
}
