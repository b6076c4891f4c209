package com.prilavo.geonote;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host part: Robolectric's Activity shadow builds a managed dialog with onCreateDialog(int) alone,
 * where Android calls onCreateDialog(int, Bundle), the one EditNote writes. This lets Android's own
 * showDialog run.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity
{
	@RealObject
	private Activity m_activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(AndroidShowDialog.class, m_activity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface AndroidShowDialog
	{
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
