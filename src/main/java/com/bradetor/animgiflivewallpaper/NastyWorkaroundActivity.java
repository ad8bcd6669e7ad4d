/*
 * An activity that calls finish right after the superclass onCreate, so starting it leaves no
 * screen open.
 */
package com.bradetor.animgiflivewallpaper;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by the wallpaper engine in a new task on every settings change. It shows nothing
 * (Theme.NoDisplay) and finishes at once.
 */
public class NastyWorkaroundActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
	}
}
