/*
 * Builds the wallpaper's settings screen in code, over the same preferences file the wallpaper
 * engine listens to. A donation category opens LicenseSettings and is removed on resume once the
 * license owns the application feature. The GIF picker and the URL field write the same key, so
 * whichever was used last decides the content. The remaining entries set the background color, the
 * frame rate, whether the page refreshes, and the refresh interval, which is enabled only while
 * refreshing is on.
 */
package com.bradetor.animgiflivewallpaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class AnimGifLiveWallpaperSettings extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	
	Preference license;
	
    @Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
        // Must come before the preferences are created so they read and persist to the wallpaper's
        // file rather than the activity's default one.
        getPreferenceManager().setSharedPreferencesName(AnimGifLiveWallpaper.SHARED_PREFS_NAME);
       
        
        //Register for changes (on settings changed)
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        //Create root element
    	PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);  
        setPreferenceScreen(root);  
        
        
        //Licensing section
        PreferenceCategory pc = new PreferenceCategory(this);
        // Kept so onResume can remove the whole donation category.
        license=pc;
        pc.setTitle("Donations");
        root.addPreference(pc);
        PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(this);
        ps.setTitle("Donation and Settings");
        ps.setSummary("Tap here to donate us for the watermark removal unlock code, or enter your unlock code manually");
        Intent i= new Intent(this, LicenseSettings.class);
        ps.setIntent(i);
        pc.addPreference(ps);
        
        
        
        pc = new PreferenceCategory(this);
        pc.setTitle("Set Content");
        root.addPreference(pc);
   
        //Setting Image to show
        PickerIntentPreference pip = new PickerIntentPreference(this) {
			@Override
			protected void onPreparePickerIntent(Intent intent) {
				// The explicit class sends the pick straight to GifPickerActivity; the action and
				// GIF type stay on the intent for that activity to read.
				intent.setAction(Intent.ACTION_PICK);
				intent.setClass(AnimGifLiveWallpaperSettings.this, GifPickerActivity.class);
				intent.setType("image/gif");
				
			}

			@Override
			protected void onPicked(Intent data) {
			           // The picked URI string is stored under the content key, replacing any URL
			           // typed in the field below.
			           String s= data.getData().toString();
				persistString(s);//Save selection to pref
				}};
        // Same key as the URL field, so both entries edit one stored value.
        pip.setKey(getResources().getString( R.string.key_web_url));
		pip.setTitle("Set GIF Image");
		pip.setSummary("Chose an animated GIF Image as your live wallpaper");
 		// Matches the engine's default, which points at the GIF copied on first start.
 		pip.setDefaultValue("content://com.bradetor.animgiflivewallpaper//animgifs/animgif_default.gif");
		pc.addPreference(pip);
		
		
		//Setting URL to show
		EditTextPreference ep= new EditTextPreference(this);
		ep.setKey(getResources().getString( R.string.key_web_url));
		ep.setTitle("Set Web URL");
		ep.setSummary("Set a website as your live wallpaper");
		ep.setDialogMessage("Website URL");
		ep.setDefaultValue("content://com.bradetor.animgiflivewallpaper//animgifs/animgif_default.gif");
		pc.addPreference(ep);
		
		//Settings
		pc = new PreferenceCategory(this);
        pc.setTitle("Other settings");
        root.addPreference(pc);
        
        //Background Color
        ColorPreference cp = new ColorPreference(this, null);
        cp.setKey(getResources().getString( R.string.key_back_color));
        cp.setTitle("Set Background Color");
        cp.setSummary("Set the background color of your live wallpaper");
        cp.setDialogMessage("Set Background Color");
        // Black, the same fallback the engine uses when no color is stored.
        cp.setDefaultValue(Color.BLACK);
        pc.addPreference(cp);
        
        //FPS
        RefreshRatePreference rp= new RefreshRatePreference(this, null, 5,25," FPS");
        // Stored as an int; the engine divides 1000 by it to get the frame delay.
        rp.setKey(getResources().getString( R.string.key_fps));
        rp.setTitle("Set FPS");
        rp.setSummary("Set the render rate (frames per second) of your live wallpaper");
        rp.setDialogMessage("Set FPS");
        rp.setDefaultValue(10);
        pc.addPreference(rp);
        
        //Refresh Option
        CheckBoxPreference cbp= new CheckBoxPreference(this);
        cbp.setKey(getResources().getString( R.string.key_allow_refresh));
        cbp.setTitle("Web Refresh");
        cbp.setSummary("Turn the refreshing of the webpage in your live wallpaper on/off. Set the rate below");
        cbp.setDefaultValue(false);
        pc.addPreference(cbp);
        
        //Refresh Rate
        rp= new RefreshRatePreference(this, null, 1,30,  " mins");
        rp.setKey(getResources().getString( R.string.key_refresh_rate));
        rp.setTitle("Set Refresh Rate");
        rp.setSummary("Set the refresh time (in minutes) of your live wallpaper");
        rp.setDialogMessage("Set FPS");
        // Five minutes, matching the engine's fallback interval.
        rp.setDefaultValue(5);
        // The line below disables this entry while the Web Refresh box is unchecked.
        pc.addPreference(rp);
        
        //Depend on previous
        rp.setDependency(getResources().getString( R.string.key_allow_refresh));
        
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on every resume, so coming back from LicenseSettings after unlocking hides the
		// category at once.
		if (license!=null)
		{
			BradetorSignedLicenseManager dslm= new BradetorSignedLicenseManager(this); 
			dslm.readLicenseFromPreferencesSynch();
			if (dslm.isFeatureOwned(BradetorCommon.getApplicationFeature(this)))
				getPreferenceScreen().removePreference(license);
		}
	}
    
    @Override
   	protected void onDestroy() {
   		// Unregistered before super.onDestroy so the listener added in onCreate is not left on the
   		// preferences.
   		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
   		super.onDestroy();
   	}
    
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}
	
}
