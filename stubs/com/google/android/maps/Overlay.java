// Stand-in for Google's map add-on (com.google.android.maps): something drawn over a MapView that
// may take its touch events.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay
{
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
	{
		draw(canvas, mapView, shadow);
		return false;
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView)
	{
		return false;
	}
}
