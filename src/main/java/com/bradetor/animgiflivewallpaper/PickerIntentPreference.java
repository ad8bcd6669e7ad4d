/*
 * Reuses RingtonePreference's launch-and-store flow for any picker: subclasses fill in the intent
 * to launch and receive the returned data, while the chosen URI is persisted as a string.
 */
package com.bradetor.animgiflivewallpaper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.RingtonePreference;

public abstract class PickerIntentPreference extends RingtonePreference {
	public PickerIntentPreference(Context context){
		super(context);
	}

	@Override
	protected void onPrepareRingtonePickerIntent(Intent intent){
		onPreparePickerIntent(intent);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode,
			Intent data){
			boolean handled = super.onActivityResult(requestCode, resultCode, data);

			// Subclasses hear about a pick only when the superclass handled the result and data
			// came back.
			if (handled && data != null){
				onPicked(data);
			}
			return handled;
		}

	// saving changes back to Preference storage
	@Override
	protected void onSaveRingtone(Uri ringtoneUri){
		// No selection is stored as an empty string.
		persistString(ringtoneUri != null ? ringtoneUri.toString() : "");
	}

	// to be implemented by concrete subclass
	protected abstract void onPreparePickerIntent(Intent i);

	protected abstract void onPicked(Intent i);
}
