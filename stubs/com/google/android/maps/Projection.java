// Stand-in for Google's map add-on (com.google.android.maps): turns a GeoPoint into the view's
// pixels and back, in Web Mercator with 256-pixel tiles, about the view's centre and zoom level.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts GeoPoints to view pixels and back using Web Mercator about the MapView's centre and
 * zoom; Google's add-on declares Projection as an interface, but this stub is a concrete class.
 */
public class Projection
{
	private static final double TILE_SIZE = 256;
	private final MapView m_mapView;

	Projection(MapView mapView)
	{
		m_mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out)
	{
		if (out == null)
			out = new Point();
		double size = worldSize();
		double x = worldX(in.getLongitudeE6() / 1E6, size) - worldX(m_mapView.m_center.getLongitudeE6() / 1E6, size);
		double y = worldY(in.getLatitudeE6() / 1E6, size) - worldY(m_mapView.m_center.getLatitudeE6() / 1E6, size);
		out.set((int) Math.round(x + m_mapView.getWidth() / 2.0), (int) Math.round(y + m_mapView.getHeight() / 2.0));
		return out;
	}

	public GeoPoint fromPixels(int x, int y)
	{
		double size = worldSize();
		double wx = worldX(m_mapView.m_center.getLongitudeE6() / 1E6, size) + x - m_mapView.getWidth() / 2.0;
		double wy = worldY(m_mapView.m_center.getLatitudeE6() / 1E6, size) + y - m_mapView.getHeight() / 2.0;
		double longitude = wx / size * 360.0 - 180.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	private double worldSize()
	{
		return TILE_SIZE * Math.pow(2, m_mapView.getZoomLevel());
	}

	private static double worldX(double longitude, double size)
	{
		return (longitude + 180.0) / 360.0 * size;
	}

	private static double worldY(double latitude, double size)
	{
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}
}
