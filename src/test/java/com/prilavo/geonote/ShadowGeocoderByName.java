/*
 * Answers a place's name with the addresses a test put in ANSWERS for that exact name, clipped to
 * the caller's limit.
 */
package com.prilavo.geonote;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Host part: the phone's geocoder, answering a place's name with the addresses a test gives it. */
@Implements(Geocoder.class)
public class ShadowGeocoderByName
{
	/**
	 * Static, so entries last across tests until reset clears them.
	 */
	static final HashMap<String, List<Address>> ANSWERS = new HashMap<String, List<Address>>();

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults)
	{
		// An unknown name gives an empty list.
		List<Address> found = ANSWERS.getOrDefault(name, new ArrayList<Address>());
		// A new list of at most maxResults, so the caller's changes do not reach ANSWERS.
		return new ArrayList<Address>(found.subList(0, Math.min(maxResults, found.size())));
	}

	@Resetter
	public static void reset()
	{
		ANSWERS.clear();
	}
}
