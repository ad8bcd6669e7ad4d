package com.bradetor.animgiflivewallpaper;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Holds a frame rate chosen on a seek bar. The bar runs from 0 to maxValue - minValue and its
 * progress is offset by minValue. For example, with min 5 and max 60 the bar spans 0..55, and
 * progress 10 means 15 fps.
 */
public class RefreshRatePreference
	extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	int minValue;
	int maxValue;
	String postfix;
	int fps;
	SeekBar sb;
    TextView tw;

	
	public RefreshRatePreference(Context context, AttributeSet attrs, int minValue,
								 int maxValue, String postfix)
	{
		super(context, attrs);

		setDialogLayoutResource(R.layout.refreshrate_preference);
		// dialog button definitions
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		this.minValue = minValue;
		this.maxValue = maxValue;
		this.postfix = postfix;
	}
	

	/**
	 * The seek bar exists only after onBindDialogView, so calls made before the dialog is shown
	 * only keep fps.
	 */
	protected void UpdateSeekBar()
	{
		if (sb != null)
			sb.setProgress(fps - minValue);
	}
	
	/**
	 * This needs a bound dialog view, because sb is null until onBindDialogView runs.
	 */
	protected int getSeekBarFPS()
	{
		return sb.getProgress() + minValue;
	}
	
	/**
	 * The disable state is read before persisting so that a change can be detected. Dependents are
	 * notified only when that state flips.
	 */
	protected void setFPS(int fps)
	{
		this.fps = fps;	

		// Make sure we're not supposed to disable ourselves
		boolean disable = shouldDisableDependents();
		
		persistInt(getFPS());
		
		// See if we've changed the dependent state and if so notify
		// the dependents.
		boolean disableChanged = (shouldDisableDependents() != disable);
		if (disableChanged)
			notifyDependencyChange(shouldDisableDependents());
	}
	
	
	protected int getFPS()
	{
		return this.fps;
	}
	

	@Override
	protected void onBindDialogView(View view) 
	{		
		// registers the event listener for the seek bar changes
		super.onBindDialogView(view);
		sb = (SeekBar) view.findViewById(R.id.SeekBar01);
		tw = (TextView)view.findViewById(R.id.TextView01); 
		sb.setOnSeekBarChangeListener(this);
		// set the maximum value
		sb.setMax(maxValue - minValue);
		
		// reload last value 
		UpdateSeekBar();
	}
	
	// update the FPS int value if ok button was clicked
	@Override
	protected void onDialogClosed(boolean positiveResult) 
	{
		super.onDialogClosed(positiveResult);
		if (positiveResult)
		{
			int newValue = getSeekBarFPS();
			// A change listener can veto the new value; it is then neither stored nor persisted.
			if (callChangeListener(newValue))
				setFPS(newValue);
		}
	}
	
	public int getMinValue()
	{
		return minValue;
	}
	
	public int getMaxValue()
	{
		return maxValue;
	}
	
	public String getPostfix()
	{
		return postfix;
	}

	
	/**
	 * On restore, the current fps is the fallback if nothing is persisted. Otherwise defaultValue
	 * must be an Integer or the cast fails.
	 */
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) 
	{
		// Read the value. Use the default value if it is not possible.
		setFPS(restore ? getPersistedInt(getFPS()) : (Integer) defaultValue);
	}

	// when the activity stops without finishing the dialog
	// keeps the value
	@Override
	protected Parcelable onSaveInstanceState() 
	{
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference already has its value stored, so only the superclass state is
		// kept.
		if (isPersistent())
		{	// no need to save instance state since it's persistent, use superclass state
			return superState;
		}
		final SavedState myState = new SavedState(superState);	// it's not persistent, so we should save the values
		myState.fps = getFPS();
		return myState;
	}
	
	// restore the values when activity is back to screen
	@Override
	protected void onRestoreInstanceState(Parcelable state) 
	{
		// The exact class is checked, so any other state object goes to the superclass untouched.
		if (state == null || !state.getClass().equals(SavedState.class))
		{	// didn't save the state, so call superclass
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setFPS(myState.fps);	
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		// get the progress, change the label value and update it
		tw.setText(String.valueOf(getSeekBarFPS()) + postfix);
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// not used
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// not used
	}


	private static class SavedState extends Preference.BaseSavedState 
	{
		 // Standard creator object using an instance of this class
	    public static final Parcelable.Creator<SavedState> CREATOR =
	            new Parcelable.Creator<SavedState>() 
	    {
	    	@Override
	    	public SavedState createFromParcel(Parcel in) 
	    	{
	    		return new SavedState(in);
	    	}

	            @Override
	            public SavedState[] newArray(int size) 
	            {
	            	return new SavedState[size];
	            }
	    };
	    
		// save fps value
		int fps;
		
		public SavedState(Parcel source) 
		{
			// Fields must be read in the same order writeToParcel writes them: superclass state
			// first, then fps.
			super(source);
			
			// Get the current value 
			fps = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			super.writeToParcel(dest, flags);

			// save the fps value
			dest.writeInt(fps);
		}

		public SavedState(Parcelable superState) 
		{
			super(superState);
		}
	}


}
