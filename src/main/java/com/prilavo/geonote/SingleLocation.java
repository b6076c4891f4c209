package com.prilavo.geonote;

import java.util.ArrayList;

/**
 * This object holds all the location data that is associated with each row in
 * the map view
 */

public class SingleLocation
{
	public String name;
	public long id;
	public double latitude;
	public double longitude;
	public int accuracy;
	/**
	 * Notes attached to this location, each with its own radii and checkbox states.
	 */
	public ArrayList<SingleNote> notes;
}
