// Stand-in for Google's map add-on (com.google.android.maps), a map renderer that no registry
// serves. It keeps a centre and a zoom level, draws its overlays over a plain background (no map
// tiles) and hands touch events to them.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View
{
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final int BACKGROUND_COLOR = 0xffe8e4d8;

	GeoPoint m_center = new GeoPoint(0, 0);
	int m_zoom = MIN_ZOOM;
	private final List<Overlay> m_overlays = new ArrayList<Overlay>();
	private final MapController m_controller = new MapController(this);
	private final Projection m_projection = new Projection(this);

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setBuiltInZoomControls(boolean on)
	{
		// The stand-in shows no zoom controls.
	}

	public MapController getController()
	{
		return m_controller;
	}

	public List<Overlay> getOverlays()
	{
		return m_overlays;
	}

	public Projection getProjection()
	{
		return m_projection;
	}

	public int getZoomLevel()
	{
		return m_zoom;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(BACKGROUND_COLOR);
		for (Overlay overlay : m_overlays)
			overlay.draw(canvas, this, false, getDrawingTime());
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// The last overlay added is on top, so it sees the event first.
		for (int i = m_overlays.size() - 1; i >= 0; i--)
		{
			if (m_overlays.get(i).onTouchEvent(e, this))
				break;
		}
		// The map takes every gesture, so the overlays see its whole course.
		return true;
	}
}
