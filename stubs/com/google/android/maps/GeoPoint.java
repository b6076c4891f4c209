// Stand-in for Google's map add-on (com.google.android.maps), which no registry serves: a point in
// microdegrees.
package com.google.android.maps;

public class GeoPoint
{
	private final int m_latitudeE6;
	private final int m_longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6)
	{
		m_latitudeE6 = latitudeE6;
		m_longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6()
	{
		return m_latitudeE6;
	}

	public int getLongitudeE6()
	{
		return m_longitudeE6;
	}
}
