package com.prilavo.geonote;

/**
 * This object is the container for the note. Each note can have its own
 * properties.
 */

public class SingleNote
{
	public long rowId;
	public String timeInterval;
	public String text;
	public int incomingRadius;
	public int outgoingRadius;
	/**
	 * These three checkbox states are held as int values, unlike the two boolean fields below.
	 */
	public int isLeavingChecked;
	public int isArrivingChecked;
	public int isOneTimeChecked;
	public boolean previouslyOutsideIncomingRadius;
	public boolean previouslyInsideOutgoingRadius;
}
