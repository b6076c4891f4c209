package com.prilavo.geonote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

/**
 * Map
 * 
 * Handles mapping features for setting coordinates.
 */
public class Map extends MapActivity
{
	// Members
	private MapOverlay m_mapOverlay;
	private MapController m_mc;
	private GeoPoint m_point;
	private List<Overlay> m_overlays;
	private static MapView m_map;  
	private Bundle m_receivedBundle;
	private double m_receivedLatitude;
	private double m_receivedLongitude;
	private boolean m_validPointWasReceived;
	private boolean m_touchedAtleastOnce;
	
	private int m_curAccuracy = -1;
	
	// The last position at touch down
	private int m_lastX, m_lastY;
	private boolean m_motionEventOnlyOnePointer;
	
	// Widgets
	private Button m_okButton;
	private Button m_cancelButton;
	private Button m_revertButton;
	
	// Called on creation
    @Override public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        setContentView(R.layout.maplayout);
        
    	// Get the mapview
		m_map = (MapView)findViewById(R.id.mapView);
		m_map.setBuiltInZoomControls(true); 
		
		// Get the OK, cancel and revert buttons
		m_okButton = (Button)findViewById(R.id.MapOKButton);
		m_cancelButton = (Button)findViewById(R.id.MapCancelButton);
		m_revertButton = (Button)findViewById(R.id.MapRevertButton);
		
		// Get the information passed through the intent
		m_receivedBundle = getIntent().getExtras();
		// The intent must carry extras, because m_receivedBundle is read without a null check.
		m_validPointWasReceived = m_receivedBundle.getBoolean("CoordinatesReceived", false);
		
		m_touchedAtleastOnce = false;
	    
	    // Get the map controller
		m_mc = m_map.getController();		
		    	
    	m_receivedLatitude = m_receivedBundle.getDouble("LocationLatitude", 0.0);
    	m_receivedLongitude = m_receivedBundle.getDouble("LocationLongitude", 0.0);
    	
    	// Use a default point when no coordinates were passed in
    	if( (0.0 == m_receivedLatitude) && (0.0 == m_receivedLongitude))
    	{
    		m_receivedLatitude = 42.94502604239242;
    		m_receivedLongitude = -76.43039882183075;
    	}
    	
    	// Set the zoom
    	if( m_validPointWasReceived)
    		m_mc.setZoom(16); 
    	else
    		m_mc.setZoom(15); 
    	
    	// Place the marker at the received point
		setLocationMarker();
		
		// OK button click
		m_okButton.setOnClickListener(new View.OnClickListener()
		{    
			public void onClick(View v)
			{
				Bundle b = new Bundle();
				
				// The user touched the map at least once
				if( m_touchedAtleastOnce)
				{
					// Set the coordinates
					b.putDouble( "UpdatedLatitude", m_point.getLatitudeE6() / 1E6);
					b.putDouble( "UpdatedLongitude", m_point.getLongitudeE6() / 1E6);
					
					// The accuracy of a selected point is based on the zoom level
					b.putInt( "UpdatedAccuracy", m_curAccuracy);
					
					// Set the return status
					b.putBoolean( "wasLocationChanged", true);
				}
				else
				{
					// Without a tap, the caller gets no coordinates and keeps its own point.
					b.putBoolean( "wasLocationChanged", false);
				}
				
	    		// Set the returned data
	    		Intent i = new Intent();
	    		i.putExtras(b);

	    		// Send the response back
	    		setResult(RESULT_OK, i);

	    		// Return
				finish();
			}
		});
		
		// Cancel button click
		m_cancelButton.setOnClickListener(new View.OnClickListener()
		{    
			public void onClick(View v)
			{
	    		// Set the returned data
	    		Intent i = new Intent();

	    		// Send the response back
	    		setResult(RESULT_CANCELED, i);

	    		// Return
				finish();
			}
		});
		
		// Revert button click
		m_revertButton.setOnClickListener(new View.OnClickListener()
		{    
			public void onClick(View v)
			{
				// Reset the flag as if the user never pressed
				m_touchedAtleastOnce = false;
				
				setLocationMarker();
			}
		});
    }
    
    /**
     * Set a marker at the chosen place
     */
    private void setLocationMarker()
    {
    	// Create a new point based on the passed in data
		m_point = new GeoPoint((int)(m_receivedLatitude*1E6), (int)(m_receivedLongitude*1E6));

		// Set the start point on the map
		m_mc.animateTo(m_point);
		
		// Add the overlay
		m_mapOverlay = new MapOverlay();
    	m_overlays = m_map.getOverlays(); 
    	// Clearing first keeps a revert from stacking a second marker overlay.
    	m_overlays.clear();	
    	m_overlays.add(m_mapOverlay);
    	
    	m_map.invalidate();
    }
    
    /**
     * Set whether the map isn't displaying route data
     */
    @Override
    protected boolean isRouteDisplayed()
    {
        return false;
    }
    
    /**
     * On destroy
     */
    @Override
    public void onDestroy()
    {
    	m_point = null;
    	m_mapOverlay = null;
    	// m_map is static, so the reference is dropped here along with the view.
    	m_map = null;
    	
    	super.onDestroy();
    }
    
	/**
	 * MapOverlay
	 * 
	 * Draws the marker and handles touch events on the map
	 */
	class MapOverlay extends Overlay
	{
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) 
		{
			super.draw(canvas, mapView, shadow);                   
			
			// Until a point is received or tapped, the map is centred but no marker is drawn.
			if( !m_validPointWasReceived)
				return false;
			
			// Get the point on the screen
			Point screenPt = new Point();
			mapView.getProjection().toPixels(m_point, screenPt);
			
			// Load the crosshairs image
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.crosshairs);            
			
			// Draw the image centered on the point
			float width = bmp.getWidth(); 
			
			// The width sets both offsets, so the image is centred only when it is square; adding
			// 0.5 rounds the position.
			canvas.drawBitmap(bmp, (float)(screenPt.x - (width/2.0f) + 0.5), (float)(screenPt.y - (width/2.0f) + 0.5), null);         
			
			return true;
		}
		
		/**
		 * Process the user event on the map
		 */
		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView)
		{
			int touchStatus = e.getAction() & MotionEvent.ACTION_MASK;
			
		    if( MotionEvent.ACTION_POINTER_DOWN == touchStatus)
		    	m_motionEventOnlyOnePointer = false;
		    else if( MotionEvent.ACTION_POINTER_UP == touchStatus)
		    	m_motionEventOnlyOnePointer = false;
		    else if( MotionEvent.ACTION_DOWN == touchStatus) // Touch down
			{
		    	// Set the flag to true
		    	m_motionEventOnlyOnePointer = true;
		    	
		    	// Get the last x and y
		    	m_lastX = (int)e.getX();
		    	m_lastY = (int)e.getY();
			}
		    else if( MotionEvent.ACTION_UP == touchStatus) // Touch up
		    {
		    	// Any second finger clears this flag, so a pinch or multi-touch gesture never
		    	// picks a point.
		    	if( m_motionEventOnlyOnePointer)
		    	{
			    	// Get the new x and y
			    	int newX = (int)e.getX();
			    	int newY = (int)e.getY();
			    	
		    		// A release counts as a tap only if it lands within 7 pixels of the press on
		    		// both axes; down at (100,100) and up at (107,93) picks a point, up at
		    		// (108,100) is a pan left to the MapView.
		    		if( (Math.abs(m_lastX - newX) < 8) && (Math.abs(m_lastY - newY) < 8))
		    		{
		    	    	m_touchedAtleastOnce = true;
		    	    	
		    	    	// Set so that draw() shows the crosshairs even when no coordinates came in
		    	    	// with the intent.
		    	    	m_validPointWasReceived = true;
		    	    	
			    		// Create a GeoPoint
			    		m_point = mapView.getProjection().fromPixels(newX, newY);
			    		
			    		// Center the map
			    		m_mc.animateTo(m_point);
			    		
			    		// Set the accuracy depending upon the zoom level
			    		
			    		int zoom = m_map.getZoomLevel();
			    		
			    		// Zoom 19 and up gives 12, 18 gives 20, 17 gives 32, and every lower level
			    		// gives 64.
			    		if( zoom >= 19)
			    			m_curAccuracy = 12;
			    		else if( 18 == zoom)
			    			m_curAccuracy = 20;
			    		else if( 17 == zoom)
			    			m_curAccuracy = 32;
			    		else
			    			m_curAccuracy = 64;

			    		return true;
		    		}
		    	}
			}
		    
		    return false;
		} 
	}
}
