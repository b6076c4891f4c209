/*
 * Shows the about screen: it inflates its layout, widens it to nearly the display width, and
 * closes the activity when the OK button is pressed.
 */
package com.prilavo.geonote;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class AboutScreen extends Activity
{	
	private Button m_okButton;
	
    @Override
    public void onCreate(final Bundle icicle) 
    {
    	super.onCreate(icicle);

    	final int screenWidth = getResources().getDisplayMetrics().widthPixels;
    	
        LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.aboutlayout, null);
        // The minimum width is the display width minus 100 pixels, so a 480-pixel display gives
        // 380.
        ll.setMinimumWidth(screenWidth - 100);
        
        // The content must be set before the findViewById call below, or the button lookup finds
        // nothing.
        setContentView(ll);
        
        // Set up button
        m_okButton = (Button)findViewById(R.id.AboutOKButton);
        m_okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
            	finish();
            }
        });     
    }
   
}
