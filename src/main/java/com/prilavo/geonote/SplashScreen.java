/*
 * Shows a splash image chosen by screen height, then after about three seconds opens the main
 * GeoNote screen and closes itself. A background thread does the waiting, which leaves the UI
 * thread free to draw the image.
 */
package com.prilavo.geonote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class SplashScreen extends Activity
{
	private ImageView m_splash;
	final int welcomeScreenDisplay = 3000;
	
    @Override
    public void onCreate( Bundle savedInstanceState )
	{
        super.onCreate( savedInstanceState );
        
		setContentView( R.layout.splashscreenlayout );
		this.m_splash = (ImageView)this.findViewById( R.id.SplashGraphic );
	
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		int screenHeight = metrics.heightPixels;
		
		// Heights are tested from largest down, so each branch covers the range above the next
		// threshold; a 600-pixel height gets splash800.
		if ( screenHeight > 800 )
			this.m_splash.setImageResource( R.drawable.splash854);
		else if ( screenHeight > 480 )
			this.m_splash.setImageResource( R.drawable.splash800 );
		else if ( screenHeight > 432 )
			this.m_splash.setImageResource( R.drawable.splash480 );
		else if ( screenHeight > 400 )
			this.m_splash.setImageResource( R.drawable.splash854 );
		else if ( screenHeight > 320 )
			this.m_splash.setImageResource( R.drawable.splash400 );
		else
			this.m_splash.setImageResource( R.drawable.splash480 );
		// thread for displaying the SplashScreen
		Thread splashScreenThread = new Thread() {
			
			int wait = 0;

			@Override
			public void run() {
				try {
					super.run();
					
					// Sleeps in 100 ms steps until 3000 ms have passed.
					while(wait < welcomeScreenDisplay) {
						sleep(100);
						wait += 100;
					}
				} catch (Exception e) {
					System.out.println("EXc=" + e);
				} finally {
					// This runs in finally, so an interrupted or failed wait still ends the
					// splash.
					Intent intent = new Intent(SplashScreen.this,GeoNote.class);
					// Back during the splash finishes it, and then no main screen opens.
					if (!isFinishing())
						startActivity(intent);
					finish();
				}
			}
		};
		splashScreenThread.start();
	}
}
