// Stand-in for Google's map add-on (com.google.android.maps): moves the centre and sets the zoom
// of its MapView, at once rather than animated.
package com.google.android.maps;

public class MapController
{
	private final MapView m_mapView;

	MapController(MapView mapView)
	{
		m_mapView = mapView;
	}

	public int setZoom(int zoomLevel)
	{
		m_mapView.m_zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		m_mapView.invalidate();
		return m_mapView.m_zoom;
	}

	public void animateTo(GeoPoint point)
	{
		m_mapView.m_center = point;
		m_mapView.invalidate();
	}
}
