/*
 * Shows an unlock-code screen with a purchase link and a text field bound to the stored license
 * key, and checks whatever code is stored. Whenever the window regains focus other than from its
 * own dialog, a new license manager reads the code from preferences, or from the server when none
 * is stored. Saving new text in the field triggers a re-read. Results arrive through the listener
 * callbacks as at most one dialog at a time, and confirming the success dialog closes the screen.
 */
package com.bradetor.animgiflivewallpaper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import java.net.UnknownHostException;

import org.xmlpull.v1.XmlPullParserException;

public class LicenseSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, BradetorSignedLicenseManager.BradetorSignedLicenseManagerListener {
	BradetorSignedLicenseManager dslm;
	/**
	 * dialogShown blocks a second dialog until OK is pressed; dialogvisible marks the focus loss
	 * caused by a dialog, so regaining focus from it starts no new read.
	 */
	boolean dialogShown=false;
	boolean dialogvisible=false;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
                
        getPreferenceManager().setSharedPreferencesName("animgiflivewallpapersettings");
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this );
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(root);
        
        PreferenceCategory pc = new PreferenceCategory(this);
        pc.setTitle("Unlock code");
        root.addPreference(pc);
        
        PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(this);
        ps.setTitle("Donate us");
        ps.setSummary("Tap here to donate us for the full version unlock code to remove the watermark");
        
        Intent i = new Intent();
        i.setAction(android.content.Intent.ACTION_VIEW);
        i.setData(BradetorCommon.getBuyUri(this));
        ps.setIntent(i);
        pc.addPreference(ps);
        
        EditTextPreference ep= new EditTextPreference(this);
		// Same key the manager reads, so saving the field stores the code it checks.
		ep.setKey(getResources().getString(R.string.key_bradetor_license));
		ep.setTitle("Enter Unlock Code");
		ep.setSummary("Manually enter your unlock code key for this device, which was sent to you in e-mail");
        ep.setDialogMessage("Unlock Code");
        ep.setDefaultValue("");
        pc.addPreference(ep);
        
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus){
        	if (!dialogvisible){        		
        		dslm =new BradetorSignedLicenseManager(this);
        		dslm.setBradetorSignedLicenseManagerListener(this);
        		dslm.readLicense();
        	}else{
        		// Regaining focus after a dialog consumes the flag without re-reading.
        		dialogvisible = false;
        	}
        }
    }
    
   
    @Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(getResources().getString(R.string.key_bradetor_license))){
			String savedLicense=BradetorSignedLicenseManager.getLicenseStringFromPreferences(this);
			// Skips a removed code (the manager clears it after a failure) and a value equal to
			// rawString, which is what the manager just saved after a server read; otherwise each
			// save would start another read.
			if (savedLicense!= null && !savedLicense.equals("") && !savedLicense.equals(dslm.getRawString())){
				dslm.readLicenseFromPreferences();
			}
		}		
	}

    private void ShowErrorDialog(Exception e)
	{
				
		String msg;		
		// Exact class comparison, so subclasses of these exceptions fall through to their own
		// message.
		if (e.getClass().equals(UnknownHostException.class))
			msg = "Server unavailable, check your internet connection!";
		else if (e.getClass().equals(XmlPullParserException.class))
			msg = "Cannot parse unlock code!";
		else
			msg = e.getMessage();
		
		if (!dialogShown){
			dialogShown=true;
			dialogvisible=true;
	    
			new AlertDialog.Builder(this)
		    .setMessage(msg)
		    .setTitle("Error").setNeutralButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialogShown=false;
					
				}
			})
		    .create()
		    .show();
		}
	}

	@Override
	public void onLicenseError() {
		ShowErrorDialog(dslm.getException());
	}

	@Override
	public void onLicenseProcessed()
	{
		if (!dialogShown){
			dialogShown=true;
			dialogvisible=true;
	    
			new AlertDialog.Builder(this)
		    .setMessage("Unlock code successfully verified!")
		    .setTitle("License").setNeutralButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Only confirming a success closes the screen, so dialogShown is left set.
					finish();					
				}
			})
		    .create()
		    .show();
		}
	}
}
