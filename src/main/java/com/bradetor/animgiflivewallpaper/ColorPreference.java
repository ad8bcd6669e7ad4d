package com.bradetor.animgiflivewallpaper;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks an RGB color with three seek bars and persists it as an int; Color.rgb always sets alpha
 * to 255.
 */
public class ColorPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	
    public ColorPreference(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        setDialogLayoutResource(R.layout.color_preference);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }
    
    
    /**
     * Scales 0..255 to each bar's range, rounded: with max 100, red 128 gives (12800+127)/255 = 50.
     */
    protected void UpdateSeekBars()
    {
    	//get color
    	int r,g,b;
    	int c=getColor();
    	r=Color.red(c);
    	g=Color.green(c);
    	b=Color.blue(c);
    	
    	//set values to seekbars
    	if (sbRed!=null)
    		sbRed.setProgress((sbRed.getMax()*r+127)/255);
    	if (sbGreen!=null)
    		sbGreen.setProgress((sbGreen.getMax()*g+127)/255);
    	if (sbBlue!=null)
    		sbBlue.setProgress((sbBlue.getMax()*b+127)/255);
    }
    
    //calculate color from seekbars
    protected int getSeekBarColor()
    {
    	// Inverse of UpdateSeekBars, rounded too: (50*255+50)/100 = 128, so a stored color comes
    	// back unchanged. This also updates the labels, so the views must be bound first.
    	int r =(sbRed.getProgress()   *255 + sbRed.getMax()/2) / sbRed.getMax();
    	int g=(sbGreen.getProgress() *255 + sbGreen.getMax()/2) / sbGreen.getMax();
    	int b =(sbBlue.getProgress()   *255 + sbBlue.getMax()/2) / sbBlue.getMax();
    	twRed.setText(String.valueOf(r));
    	twGreen.setText(String.valueOf(g));
    	twBlue.setText(String.valueOf(b));
    	return Color.rgb(r,g,b);
    }

	//set color
    protected void setColor(int c) 
    {
        color = c;

        // Dependents are notified only when persisting changes whether they should be disabled.
        boolean wasBlocking = shouldDisableDependents();

        persistInt(getColor());

        boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    //get color
    protected int getColor() 
    {
        return color;
    }
    

    //Called when creating the dialog
    //Load the stuff and place the seekars and edit views
    //and start tracking changes on the seekbars to update the edit views
    @Override
    protected void onBindDialogView(View view) 
    {
        super.onBindDialogView(view);
        sbRed = (SeekBar) view.findViewById(R.id.SeekBar01);
        sbGreen = (SeekBar) view.findViewById(R.id.SeekBar02);
        sbBlue = (SeekBar) view.findViewById(R.id.SeekBar03);
        
        //start tracking changes
        sbRed.setOnSeekBarChangeListener(this);
        sbGreen.setOnSeekBarChangeListener(this);
        sbBlue.setOnSeekBarChangeListener(this);
        
       	twRed =(TextView) view.findViewById(R.id.TextView01);
    	twGreen =(TextView) view.findViewById(R.id.TextView02);
    	twBlue =(TextView) view.findViewById(R.id.TextView03);
    	
    	// main must be set before UpdateSeekBars, because moving a bar fires onProgressChanged,
    	// which repaints main.
    	main=(LinearLayout) view.findViewById(R.id.LinearLayoutMain);
    	//Set the selected color in the right places.
    	main.setBackgroundColor(getSeekBarColor());
    	UpdateSeekBars();
       
    }
    
    //Persist the results
    @Override
    protected void onDialogClosed(boolean positiveResult) 
    {
        super.onDialogClosed(positiveResult);

        // Return if change was cancelled
        if (!positiveResult) {
            return;
        }

        // Persist current color if needed
        int value = getSeekBarColor();
        // A change listener may veto the new color.
        if (callChangeListener(value)) {
            setColor(value);
        }
    }
    
    //load value or set default
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) 
    {
        // When restoring, the fallback is the field's current color, which is 0 before anything is
        // set. Otherwise defaultValue must be an Integer, as the settings screen passes.
        setColor(restore ? getPersistedInt(getColor()) : (Integer) defaultValue);
    }

    //Save the state when the preference is not persistent
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final ColorPreference.SavedState myState = new ColorPreference.SavedState(superState);
        myState.color = getColor();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only this exact SavedState class carries a color; anything else goes to the superclass
        // untouched.
        if (state == null || !state.getClass().equals(ColorPreference.SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        ColorPreference.SavedState myState = (ColorPreference.SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setColor(myState.color);
    }

    /**
     * Also fires for programmatic setProgress, keeping the preview in step with the bars.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		//Update the view
    	main.setBackgroundColor(getSeekBarColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    //The saved state class
    private static class SavedState extends Preference.BaseSavedState {
        int color;

        public SavedState(Parcel source) {
            super(source);
            color = source.readInt();
        }

        /**
         * color must be written after the superclass data, the same order in which the Parcel
         * constructor reads it back.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(color);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<ColorPreference.SavedState> CREATOR =
                new Parcelable.Creator<ColorPreference.SavedState>() {
                    public ColorPreference.SavedState createFromParcel(Parcel in) {
                        return new ColorPreference.SavedState(in);
                    }

                    public ColorPreference.SavedState[] newArray(int size) {
                        return new ColorPreference.SavedState[size];
                    }
                };
    }
    
    
    //Item that persists the selected value
    int color;

    //UI items;
    SeekBar sbRed;
    SeekBar sbGreen;
    SeekBar sbBlue;
    TextView twRed;
    TextView twGreen;
    TextView twBlue;
    LinearLayout main; 
}
