package com.prilavo.geonote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Wraps three tables: Locations, Notes, and Association, which links a location id to a note id.
 * open() must be called before any other method, because db stays null until then. After close(),
 * the handle must not be used.
 */
public class DBAdapter 
{	
	public static final String KEY_LOCATION_TITLE = "locationtitle";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_ACCURACY = "accuracy";
	
	public static final String KEY_NOTE_TITLE = "notetitle";
	public static final String KEY_NOTE_TEXT = "notetext";
	public static final String KEY_NOTE_INCOMING_RADIUS = "incoming";
	public static final String KEY_NOTE_OUTGOING_RADIUS = "outgoing";
	public static final String KEY_NOTE_LEAVING_CHECKED = "isleavingchecked";
	public static final String KEY_NOTE_ARRIVING_CHECKED = "isarrivingchecked";
	public static final String KEY_NOTE_ONE_TIME_CHECKED = "isonetimechecked";
	
	/**
	 * Android's CursorAdapter requires a column named _id, so every table uses this name for its
	 * key.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_LOCATION_ID = "locationid";
	public static final String KEY_NOTE_ID = "noteid";
	
	public static final String KEY_NOTE_LOCATION = "notelocation";
	
	private static final String TAG = "DBAdapter";
	
	private static final String DATABASE_NAME = "genote.db";
	/**
	 * Raising this number runs onUpgrade, which drops and recreates every table, so all stored
	 * locations and notes are lost.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String LOCATIONS_TABLE = "Locations";
	private static final String NOTES_TABLE = "Notes";
	private static final String ASSOCIATION_TABLE = "Association";
	
	
	private static final String CREATE_LOCATIONS_TABLE = "CREATE TABLE " + LOCATIONS_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, " + KEY_LOCATION_TITLE + " text not null, " + KEY_LATITUDE + " double not null, " + KEY_LONGITUDE + " double not null, " + KEY_ADDRESS + " text not null, " + KEY_ACCURACY + " int not null);";
	/**
	 * The radius and checkbox columns have TEXT affinity, so the ints inserted below are stored as
	 * text. Readers convert them back, for example with getInt.
	 */
	private static final String CREATE_NOTES_TABLE = "CREATE TABLE " + NOTES_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, " + KEY_NOTE_TITLE + " text not null, " + KEY_NOTE_TEXT + " text not null, " + KEY_NOTE_INCOMING_RADIUS + " text not null, " + KEY_NOTE_OUTGOING_RADIUS + " text not null, " + KEY_NOTE_LEAVING_CHECKED + " text not null, " + KEY_NOTE_ARRIVING_CHECKED + " text not null, " + KEY_NOTE_ONE_TIME_CHECKED + " text not null);";
	/**
	 * Both ids are TEXT columns, and no foreign key ties them to Locations or Notes. Rows can
	 * therefore point at ids that no longer exist.
	 */
	private static final String CREATE_ASSOCIATION_TABLE = "CREATE TABLE " + ASSOCIATION_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, " + KEY_LOCATION_ID + " text not null, " + KEY_NOTE_ID + " text not null);";
	
	
	private final Context context;
	
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	public DBAdapter(Context ctx) 
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);		
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_LOCATIONS_TABLE);
			db.execSQL(CREATE_NOTES_TABLE);
			db.execSQL(CREATE_ASSOCIATION_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + LOCATIONS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + NOTES_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + ASSOCIATION_TABLE);
            // Recreates the empty schema after the drops. Without this call, the database would
            // have no tables.
            onCreate(db);
		}	
		
	}
	
	//  open the database
    public DBAdapter open() throws SQLException 
    {
        // Creates the file and runs onCreate on first use. May throw SQLException if the database
        // cannot be opened for writing.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    //  close the database
    public void close() 
    {
        DBHelper.close();
    }
    
    
    //Insert a new location
    public long insertLocation(String title, double latitude, double longitude, String address, int accuracy) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LOCATION_TITLE, title);
        initialValues.put(KEY_LATITUDE, latitude);
        initialValues.put(KEY_LONGITUDE, longitude);
        initialValues.put(KEY_ADDRESS, address);
        initialValues.put(KEY_ACCURACY, accuracy);
        // Returns the new row id, or -1 if the insert fails, for example when a NOT NULL column
        // such as title or address receives null.
        return db.insert(LOCATIONS_TABLE, null, initialValues);
    }

    //Delete the location with the given rowId
    public boolean deleteLocation(long rowId) 
    {
        // Removes only the Locations row. Association rows that reference this id stay and must be
        // deleted separately.
        return (db.delete(LOCATIONS_TABLE, KEY_ROWID + "=" + rowId, null) > 0);
    }

    //Return a Cursor over the list of all locations in the database using the requested projection
    public Cursor getAllLocations() 
    {
        return db.query(LOCATIONS_TABLE, new String[] {KEY_ROWID, KEY_LOCATION_TITLE, KEY_LATITUDE, KEY_LONGITUDE, KEY_ADDRESS, KEY_ACCURACY}, null, null, null, null, null);
    }
    
    //Return a Cursor over the list of all locations ids and titles in the database using the requested projection
    public Cursor getAllLocationTitles() 
    {
        return db.query(LOCATIONS_TABLE, new String[] {KEY_ROWID, KEY_LOCATION_TITLE}, null, null, null, null, null);
    }

    //Return a Cursor over the requested location table with id rowId with the given projection
    public Cursor getLocation(long rowId) throws SQLException 
    {
        Cursor mCursor =
                db.query(true, LOCATIONS_TABLE, new String[] {KEY_ROWID, KEY_LOCATION_TITLE, KEY_LATITUDE, KEY_LONGITUDE, KEY_ADDRESS, KEY_ACCURACY}, KEY_ROWID + "=" + rowId, null, null, null, null, null);
        
        if (mCursor != null) 
        {
            // If no row matches, moveToFirst returns false and the cursor is empty. Callers must
            // check this before reading, and must close the cursor.
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }

    //Update a location in the database using the details provided, returns true if updated successfully, otherwise false
    public boolean updateLocation(long rowId, String title, double latitude, double longitude, String address, int accuracy) 
    {
        ContentValues args = new ContentValues();
        args.put(KEY_LOCATION_TITLE, title);
        args.put(KEY_LATITUDE, latitude);
        args.put(KEY_LONGITUDE, longitude);
        args.put(KEY_ADDRESS, address);
        args.put(KEY_ACCURACY, accuracy);        
        
        return db.update(LOCATIONS_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    //Insert a new note into the database
    public long insertNote(String title, String text, int incoming, int outgoing, int isLeavingChecked, int isArrivingChecked, int isOneTimeChecked) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NOTE_TITLE, title);
        initialValues.put(KEY_NOTE_TEXT, text);
        initialValues.put(KEY_NOTE_INCOMING_RADIUS, incoming);
        initialValues.put(KEY_NOTE_OUTGOING_RADIUS, outgoing);
        initialValues.put(KEY_NOTE_LEAVING_CHECKED, isLeavingChecked);
        initialValues.put(KEY_NOTE_ARRIVING_CHECKED, isArrivingChecked);
        initialValues.put(KEY_NOTE_ONE_TIME_CHECKED, isOneTimeChecked);
        return db.insert(NOTES_TABLE, null, initialValues);
    }

    //Delete the note with rowId from the database, returns true if deleted successfully, otherwise false
    public boolean deleteNote(long rowId) 
    {
    	// Association rows that reference this note are not removed here.
    	return (db.delete(NOTES_TABLE, KEY_ROWID + "=" + rowId, null) > 0);
    }

    //Return a Cursor over the list of all notes in the database
    public Cursor getAllNotes() 
    {
    	return db.query(NOTES_TABLE, new String[] {KEY_ROWID, KEY_NOTE_TITLE, KEY_NOTE_TEXT, KEY_NOTE_INCOMING_RADIUS, KEY_NOTE_OUTGOING_RADIUS, KEY_NOTE_LEAVING_CHECKED, KEY_NOTE_ARRIVING_CHECKED, KEY_NOTE_ONE_TIME_CHECKED}, null, null, null, null, null);
    }
    
    //Return a Cursor over the list of all notes IDs and titles in the database
    public Cursor getAllNoteTimeIntervals() 
    {
        // Returns only ids and titles, the same shape as getAllLocationTitles.
        return db.query(NOTES_TABLE, new String[] {KEY_ROWID, KEY_NOTE_TITLE}, null, null, null, null, null);
    }

    //Return a Cursor positioned at the note that matches the given rowId
    public Cursor getNote(long rowId) throws SQLException 
    {
        Cursor mCursor =
                db.query(true, NOTES_TABLE, new String[] {KEY_ROWID, KEY_NOTE_TITLE, KEY_NOTE_TEXT, KEY_NOTE_INCOMING_RADIUS, KEY_NOTE_OUTGOING_RADIUS, KEY_NOTE_LEAVING_CHECKED, KEY_NOTE_ARRIVING_CHECKED, KEY_NOTE_ONE_TIME_CHECKED}, KEY_ROWID + "=" + rowId, null, null, null, null, null);
        
        if (mCursor != null) 
        {
            // Same rule as getLocation: an unknown rowId yields an empty cursor, not null.
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    
    //Returns a Cursor positioned at the note that matches the given rowId which contains the three booleans
    public Cursor getNoteBooleans(long rowId) throws SQLException 
    {
        Cursor mCursor =
                db.query(true, NOTES_TABLE, new String[] {KEY_ROWID, KEY_NOTE_LEAVING_CHECKED, KEY_NOTE_ARRIVING_CHECKED, KEY_NOTE_ONE_TIME_CHECKED}, KEY_ROWID + "=" + rowId, null, null, null, null, null);
        
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    
    //Update the note using the details provided, returns true if updated successfully, otherwise false
    public boolean updateNote(long rowId, String title, String text, int incoming, int outgoing, int isLeavingChecked, int isArrivingChecked, int isOneTimeChecked) 
    {
        ContentValues args = new ContentValues();
        args.put(KEY_NOTE_TITLE, title);
        args.put(KEY_NOTE_TEXT, text);
        args.put(KEY_NOTE_INCOMING_RADIUS, incoming);
        args.put(KEY_NOTE_OUTGOING_RADIUS, outgoing);
        args.put(KEY_NOTE_LEAVING_CHECKED, isLeavingChecked);
        args.put(KEY_NOTE_ARRIVING_CHECKED, isArrivingChecked);
        args.put(KEY_NOTE_ONE_TIME_CHECKED, isOneTimeChecked);

        return db.update(NOTES_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    //Update the note using the boolean values provided, only updates the booleans
    public boolean updateNoteBooleans(long rowId, int isLeavingChecked, int isArrivingChecked, int isOneTimeChecked) 
    {
        ContentValues args = new ContentValues();

        // Only the three flag columns change; title, text and radii are left as stored.
        args.put(KEY_NOTE_LEAVING_CHECKED, isLeavingChecked);
        args.put(KEY_NOTE_ARRIVING_CHECKED, isArrivingChecked);
        args.put(KEY_NOTE_ONE_TIME_CHECKED, isOneTimeChecked);

        return db.update(NOTES_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    //Insert a new association between a location and a note into the database
    public long insertAssociation(long locationID, long noteID) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LOCATION_ID, locationID);
        initialValues.put(KEY_NOTE_ID, noteID);
        return db.insert(ASSOCIATION_TABLE, null, initialValues);
    }

    //Delete the association with the given rowId
    public boolean deleteAssociation(long rowId) 
    {   
        return db.delete(ASSOCIATION_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    //Return a Cursor over the notes associated with the given location ID
    public Cursor getAssociatedNotes(long locationID) throws SQLException 
    {
        Cursor mCursor =
                db.query(true, ASSOCIATION_TABLE, new String[] {KEY_ROWID, KEY_NOTE_ID}, KEY_LOCATION_ID + "=" + locationID, null, null, null, null, null);
        
        return mCursor;
    }
    
    /**
     * Returns the association rows for the given note, positioned before the first row; the caller
     * closes the cursor.
     */
    public Cursor getAssociatedLocations(long noteID) throws SQLException
    {
    	Cursor mCursor =
                db.query(true, ASSOCIATION_TABLE, new String[] {KEY_ROWID, KEY_LOCATION_ID}, KEY_NOTE_ID + "=" + noteID, null, null, null, null, null);
        
        return mCursor;
    }

    //Update the associations using the details provided, returns true if updated successfully, otherwise false
    public boolean updateAssociation(long rowId, long locationID, long noteID) 
    {
    	ContentValues args = new ContentValues();
        args.put(KEY_LOCATION_ID, locationID);
        args.put(KEY_NOTE_ID, noteID);

        // Returns false when no association has this rowId. The pair is not checked against
        // existing locations or notes.
        return db.update(ASSOCIATION_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
}
