package com.prilavo.geonote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * This activity is displayed when we are wanting to issue a new alarm to the
 * user that a notification has appeared based on geographic location
 */

public class UserNotification extends Activity
{
	private Button m_launchButton;
	private Button m_closeButton;
	private TextView m_noteText;
	private Bundle m_receivedBundle;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.usernotificationlayout);

		// get the bundle passed to us
		this.m_receivedBundle = this.getIntent().getExtras();

		this.m_launchButton = (Button)this.findViewById(R.id.
				UserNotificationLaunchButton);
		this.m_closeButton = (Button)this.findViewById(R.id.
				UserNotificationCloseButton);
		this.m_noteText = (TextView)this.findViewById(R.id.
				UserNotificationNoteText);

		// The sender puts the note body under "NoteText".
		String text = this.m_receivedBundle.getString("NoteText");
		this.m_noteText.setText(text);

		this.m_launchButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick ( View v )
			{
				//start the GeoNote Activity
				Intent intent = new Intent(UserNotification.this,GeoNote.class);
				startActivity(intent);
				finish(); 
			}
		});

		this.m_closeButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Closing only dismisses the alert; nothing else is changed.
				finish(); 
			}
		});
	}
}
